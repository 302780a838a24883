package k.docker

import java.io.File
import java.nio.file.Files
import k.common.cmdLine
import k.docker.models.DockerRegistry
import k.docker.models.Service

/** The host that host/start.sh brings up, and names of this run's own. */
internal val run = System.currentTimeMillis().toString(36).takeLast(5)
internal fun name(what: String) = "kt-$what-$run"
internal fun baseService(name: String) = Service(name, registry = "", image = "kbase", version = "latest")
internal val registry = DockerRegistry("127.0.0.1:5000",
    System.getenv("REGISTRY_USER") ?: "ktest", System.getenv("REGISTRY_PASSWORD") ?: "ktest-secret")

/** A new temporary folder or file, removed when the tests end. */
internal fun temp(file: Boolean = false): File =
    (if (file) File.createTempFile("kt-file", ".txt") else Files.createTempDirectory("kt").toFile()).apply { deleteOnExit() }

internal fun inspect(id: String, format: String) = cmdLine("docker inspect $id --format '$format'").trim()

/** Waits up to [seconds] for [condition]. */
internal fun eventually(seconds: Int = 60, condition: () -> Boolean): Boolean {
    repeat(seconds) {
        if (runCatching(condition).getOrDefault(false)) return true
        Thread.sleep(1000)
    }
    return false
}
