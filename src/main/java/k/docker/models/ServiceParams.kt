/*
 * Describes a Docker-style service record as plain nested data classes: the top class holds an ID,
 * a spec, two timestamps and an endpoint, and the spec branches into mode, task template,
 * container, health check, logging and update settings. Fields carry k.serializing annotations, so
 * a serializer in that package decides optional, formatted or renamed handling.
 */
package k.docker.models

import java.util.Date
import k.serializing.Format
import k.serializing.Name
import k.serializing.Optional

class ServiceParams(
    val ID: String,
    val Spec: ServiceSpec,
    @Format("ISO8601-OFFSET") val CreatedAt: Date,
    @Format("ISO8601-OFFSET") val UpdatedAt: Date,
    @Optional val Endpoint: SrvEndpoint
) {

    class ServiceMode(
        @Optional val Replicated: Replicated
    )

    /**
     * Replicas is 1 when no count is given to the constructor.
     */
    class Replicated(
        val Replicas: Int = 1
    )

    class ServiceSpec(
        val Name: String,
        val TaskTemplate: TaskTemplate,
        val Mode: ServiceMode,
        @Optional val Labels: Map<String, String>,
        @Optional val UpdateConfig: UpdateConfigParams
    )

    class TaskTemplate(
        val ContainerSpec: ContainerSpec,
        @Optional val Networks: List<Network>,
        @Optional val LogDriver: LogDriverParams
    )

    class Mount(
        val Type: String,
        val Source: String,
        val Target: String
    )

    class Network(
        val Target: String
    )

    class ContainerSpec(
        @Optional val Image: String,
        @Optional val Args: List<String>,
        @Optional val Env: List<String>,
        @Optional val Mounts: List<Mount>,
        @Optional val Labels: Map<String, String>,
        @Optional val Sysctls: Map<String, String>,
        @Optional val Healthcheck: HealthcheckParams,
        @Optional val Secrets: List<SecretParams>
    )


    /**
     * Delay is tagged with the string "0", the same tag the numeric health check fields carry.
     */
    class UpdateConfigParams(
        @Optional("0") val Delay: Long
    )

    class SecretParams(
        val SecretName:String
    )

    /**
     * Every parameter has a default, so LogDriverParams() gives an empty name and empty options.
     */
    class LogDriverParams(
        @Optional val Name: String = "",
        @Optional val Options: LogDriverOptions = LogDriverOptions()
    )

    class LogDriverOptions(
        @Optional @Name("max-file") val maxFile: String = "",
        @Optional @Name("max-size") val maxSize: String = ""
    )

    /**
     * Each field defaults to an empty list or zero.
     */
    class HealthcheckParams(
        @Optional val Test: List<String> = listOf(),
        @Optional("0") val Interval: Long = 0,
        @Optional("0") val Timeout: Long = 0,
        @Optional("0") val Retries: Int = 0,
        @Optional("0") val StartPeriod: Long = 0
    )

    class SrvEndpoint(
        @Optional val Ports: List<Port>

    )

    class Port(
        val TargetPort: Int,
        val PublishedPort: Int,
        val Protocol: String
    )

}
