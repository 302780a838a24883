package k.common

import java.util.Date

/**
 * A span of time in nanoseconds, read and printed in Docker's form ("10s", "1m30s", "500ms").
 */
class Duration(val nanos: Long) {
    /** Reads Docker's form: number and unit parts (h, m, s, ms, us, ns), spaces allowed. */
    constructor(text: String) : this(
        (text - " ").let { t ->
            if (t.matches("-?\\d+".toRegex())) t.long
            else "(\\d+(?:\\.\\d+)?)(ns|us|ms|h|m|s)".toRegex().findAll(t)
                .sumOf { it.groupValues[1].toDouble() * units.getValue(it.groupValues[2]) }.toLong()
        })

    /** The time passed since [since]. */
    constructor(since: Date) : this((System.currentTimeMillis() - since.time) * 1_000_000)

    val millis: Long get() = nanos / 1_000_000

    /** "<n><unit>" parts joined by spaces, hours the largest unit: `- " "` gives Docker's form. */
    val str: String
        get() = if (nanos == 0L) "0s" else units.entries.fold(nanos to listOf<String>()) { (rest, parts), (unit, size) ->
            (rest % size) to (if (rest / size > 0) parts + "${rest / size}$unit" else parts)
        }.second.joinToString(" ")

    operator fun times(count: Int) = Duration(nanos * count)
    operator fun plus(other: Duration) = Duration(nanos + other.nanos)

    override fun equals(other: Any?) = other is Duration && other.nanos == nanos
    override fun hashCode() = nanos.hashCode()
    override fun toString() = str

    private companion object {
        val units = linkedMapOf("h" to 3_600_000_000_000L, "m" to 60_000_000_000L, "s" to 1_000_000_000L,
            "ms" to 1_000_000L, "us" to 1_000L, "ns" to 1L)
    }
}

val Int.sec get() = Duration(this * 1_000_000_000L)
val Int.min get() = (this * 60).sec
val Int.w get() = (this * 7 * 24 * 60).min
