/*
 * Holds one container's service, creation time, status and exit code, and reads its output from
 * Docker on demand.
 */
package k.docker.models

import java.util.Date

import k.common.Duration
import k.docker.Docker

data class ContainerInstance(val id: String,
                             val service: Service,
                             val created: Date,
                             val status: InstanceStatus,
                             val statusDuration: Duration,
                             val exitCode: Int) {
    /**
     * Each read calls Docker again; the output is not stored in the instance.
     */
    val output: String get() = Docker.getOutput(id)
}
