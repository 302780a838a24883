/*
 * Describes a container health check and turns it into Docker health-check command-line options. A
 * disabled check collapses to a single opt-out flag.
 */
package k.docker.models

import k.common.low
import k.serializing.Optional

class HealthCheck(@Optional("NONE") val cmd: String = "NONE",
                  @Optional("1s") val startPeriod: String = "1s",
                  @Optional("1") val retries: Int = 1,
                  @Optional("1s") val interval: String = "1s",
                  @Optional("1s") val timeout: String = "1s") {
    /**
     * False when cmd is blank or its low form equals "none", as with the default.
     */
    val enabled: Boolean get() = !cmd.isBlank() && cmd.low != "none"
    /**
     * Each branch is padded with spaces, so it can be placed between other options.
     */
    val asParams: String
        get() = if (!enabled) " --no-healthcheck " else
            " --health-cmd '$cmd' --health-start-period $startPeriod --health-timeout $timeout --health-interval $interval --health-retries $retries "

    /**
     * Any disabled check becomes a new default instance, which drops its timing and retry values.
     */
    val normalized: HealthCheck
        get() = if (enabled) this else HealthCheck()

}
