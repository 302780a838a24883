package k.common

val String.low get() = lowercase()
val Any?.str get() = this?.toString() ?: ""
val String.int get() = trim().toInt()
val String.long get() = trim().toLong()
val Double.int get() = toInt()
val Double.long get() = toLong()
val Long.isZero get() = this == 0L
val Any?.isNull get() = this == null

/** This value, or a failure that names what was not found. */
fun <T> T?.mustBeFound(name: String): T = this ?: throw NoSuchElementException("[$name] is not found")

@Suppress("UNCHECKED_CAST")
fun <T> Any?.cast(): T = this as T

infix fun String.same(other: String) = equals(other, ignoreCase = true)

/** Splits at the first [divider]; without it the second part is empty. */
fun String.pairBy(divider: String) = substringBefore(divider) to substringAfter(divider, "")

/** The first group of [regex] in this text, or null. */
infix fun String?.extract(regex: String) = this?.let { regex.toRegex().find(it)?.groupValues?.getOrNull(1) }

/** This text, or [value] when it is null or empty. */
fun String?.default_(value: String) = if (isNullOrEmpty()) value else this

/** This text followed by [suffix]; empty text stays empty. */
infix fun String.merge(suffix: String) = if (isEmpty()) "" else this + suffix

/** This prefix followed by [value]; a blank value gives "". */
infix fun String.and(value: String?) = and(this, value)

@JvmName("prefixed")
fun and(prefix: String, value: String?) = if (value.isNullOrBlank()) "" else prefix + value

/** This text with a line end after it; empty text stays empty. */
val String.n get() = this merge "\n"

/** [text] when [condition] holds: true, a non-empty string or any other non-null value. */
fun accept(condition: Any?, text: String) = when (condition) {
    is Boolean -> condition
    is String -> condition.isNotEmpty()
    else -> condition != null
}.let { if (it) text else "" }

operator fun String.minus(part: String) = replace(part, "")

/** The entries of this map that [other] does not hold alike. */
operator fun <K, V> Map<K, V>.minus(other: Map<K, V>) = filterNot { (key, value) -> other.containsKey(key) && other[key] == value }

/** The entries of [actual] that [target] drops or changes. */
fun <K, V> diff(actual: Map<K, V>, target: Map<K, V>) = actual - target
