package k.docker.models

import k.common.Duration
import k.common.min

/** A rule that checks a running service. */
class CheckRule

/** How a container is created: [cmd] is what `docker create` or `docker run` takes for it. */
enum class ContainerRunMode(val cmd: String) {
    Default(""),
    Tty("-t")
}

/** The least time an update of a service is given. */
val minimumMaintenanceDuration: Duration = 2.min

/** Drops the lines of a script that hold an empty value, and blank lines. */
fun String.cleanUpScript() =
    lines().map { it.trimEnd() }.filterNot { line -> line.isEmpty() || listOf(" = \"\"", " = []", " = {}").any { line.endsWith(it) } }
        .joinToString("\n")
