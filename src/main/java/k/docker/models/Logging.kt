package k.docker.models

import k.common.and
import k.serializing.Optional

/** The log driver of a service and its file limits; no driver keeps Docker's default. */
class Logging(@Optional("0") val maxFile: Int = 0,
              @Optional val driver: String = "",
              @Optional val maxSize: String = "") {
    val enabled: Boolean get() = driver.isNotBlank()
    val asParams: String
        get() = if (!enabled) "" else
            " --log-driver $driver " + (" --log-opt max-file=" and (if (maxFile > 0) "$maxFile" else "")) +
                    (" --log-opt max-size=" and maxSize) + " "

    val normalized: Logging
        get() = if (enabled) this else Logging()
}
