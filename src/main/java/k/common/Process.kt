package k.common

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs [cmd] through `sh -c` in [directory] and gives its output, stdout and stderr together.
 * A non-zero exit throws with that output unless [ignoreError]; past [timeOut] the process is
 * ended and the call throws, or runs once more when [withRetryIfTimedOut].
 */
fun cmdLine(cmd: String,
            directory: File? = null,
            timeOut: Duration = 5.min,
            withRetryIfTimedOut: Boolean = false,
            ignoreError: Boolean = false): String {
    val process = ProcessBuilder("sh", "-c", cmd).directory(directory).redirectErrorStream(true).start()
    val output = CompletableFuture<String>()
    thread(isDaemon = true) { output.complete(process.inputStream.bufferedReader().readText()) }
    if (!process.waitFor(timeOut.millis, TimeUnit.MILLISECONDS)) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
        if (withRetryIfTimedOut) return cmdLine(cmd, directory, timeOut, false, ignoreError)
        error("Timed out after ${timeOut.str - " "}: $cmd")
    }
    val text = output.get()
    if (process.exitValue() != 0 && !ignoreError) error("Failed with exit code ${process.exitValue()}: $cmd\n$text")
    return text
}

fun String.cmdLine(directory: File? = null, timeOut: Duration = 5.min, withRetryIfTimedOut: Boolean = false) =
    cmdLine(this, directory, timeOut, withRetryIfTimedOut)

/** The block's value, or null when it fails. */
fun <T> mute(block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    null
}

/** The block's value; throws when the block fails or takes longer than [timeOut]. */
fun <T> tryProc(timeOut: Duration, block: () -> T): T =
    CompletableFuture<T>().also { result ->
        thread(isDaemon = true) {
            try {
                result.complete(block())
            } catch (e: Throwable) {
                result.completeExceptionally(e)
            }
        }
    }.get(timeOut.millis, TimeUnit.MILLISECONDS)

fun isWindows() = System.getProperty("os.name").startsWith("Windows")

/** Gives the block a new temporary file, removed after it, and returns the block's value. */
fun <T> useTmpFile(block: (File) -> T): T {
    val file = File.createTempFile("k-docker", ".tmp")
    try {
        return block(file)
    } finally {
        file.delete()
    }
}
