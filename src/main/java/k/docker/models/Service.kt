/*
 * Describes one deployable service, with optional fields defaulted for deserialization, and
 * derives names, labels and a maintenance estimate from those fields. The two script properties
 * copy the service with bookkeeping fields reset and format the copy, so generation, source, role
 * and hidden never reach either script. The compatible copy routes sysCtl through a Docker API
 * version check.
 */
package k.docker.models

import k.common.Duration
import k.common.and
import k.common.int
import k.common.isZero
import k.common.merge
import k.common.str
import k.docker.Docker
import k.extensions.fmt
import k.ofl.OFL
import k.ofl.OflObject
import k.serializing.Optional

data class Service(
        val name: String,

        @Optional
        val registry: String,

        @Optional
        val image: String,

        @Optional
        val version: String,

        @Optional
        val mounts: Map<String, String> = mapOf(),

        @Optional
        val ports: Map<String, String> = mapOf(),

        @Optional
        val environment: Map<String, String> = mapOf(),

        @Optional
        val labels: Map<String, String> = mapOf(),

        @Optional
        val sysCtl: Map<String, String> = mapOf(),

        @Optional
        val networks: List<String> = listOf(),

        @Optional("1")
        val scale: String = "1",

        @Optional("0s")
        val updateDelay: String = "0s",

        @Optional
        val stack: String = "",

        @Optional
        val secrets: List<String> = listOf(),

        @Optional
        val logging: Logging = Logging(),

        @Optional
        val healthCheck: HealthCheck = HealthCheck(),

        @Optional
        val checks: Map<String, CheckRule> = mapOf(),

        @Optional
        val proxy: OflObject = OFL.EMPTY,

        @Optional("Service")
        val type: ServiceType = ServiceType.Service,

        @Optional
        val configuration: OflObject = OFL.EMPTY,

        @Optional
        val files: Map<String, String> = mapOf(),

        @Optional
        val args: List<String> = listOf(),

        @Optional("0")
        val generation: Long = 0,

        @Optional("Create")
        val action: String = "Create",

        @Optional
        val source: String = "",

        @Optional
        val configSource: OflObject = OFL.EMPTY,

        @Optional("0")
        val priority: Int = 0,

        @Optional
        val role: String = "",

        @Optional("false")
        val hidden: Boolean = false,

) {
    val fullImageName get() = registry.str.merge("/") + image + and(":", version)
    val fullName get() = stack.merge("_") + name
    val fullContainerName get() = "$fullName($image)"
    // A zero generation leaves labels untouched; otherwise the generation label is added,
    // replacing any same-keyed entry already present.
    val fixedLabels: Map<String, String> get() = if (generation.isZero) labels else labels + ("k.lib.service.generation" to generation.str)

    // scale is trimmed down to its numeric part before being multiplied with the update delay
    val estimatedMaintenanceDuration get() = Duration(updateDelay) * scale.trim { it !in "-0123456789." }.replace(',', '.').toDouble().int + minimumMaintenanceDuration

    // The "19.3" threshold and an empty map are handed to Docker.apiCheck together with a lambda
    // yielding the current sysCtl.
    fun compatible(version: String) =
            copy(
                    sysCtl = Docker.apiCheck(version, "19.3", mapOf()) { sysCtl },
            )

    // The generation label is filtered here as well as zeroing generation, so a label set directly
    // in the labels map is also dropped.
    val asFullScript: String
        get() = copy(
                labels = labels.filterNot { it.key == "k.lib.service.generation" },
                generation = 0,
                source = "",
                role = "",
                hidden = false,
        ).fmt.cleanUpScript()

    // Beyond the full script's stripping, this also drops ingress, bridge and my-ingress networks,
    // checks, configuration, files and priority.
    val asScript: String
        get() = copy(
                labels = labels.filterNot { it.key == "k.lib.service.generation" },
                networks = networks.filterNot { it == "ingress" || it == "bridge" || it == "my-ingress" },
                checks = mapOf(),
                configuration = OFL.EMPTY,
                files = mapOf(),
                generation = 0,
                source = "",
                priority = 0,
                role = "",
                hidden = false,
        ).fmt.cleanUpScript()
}
