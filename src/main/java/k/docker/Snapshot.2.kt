package k.docker

import java.util.stream.Stream
import k.common.Duration
import k.common.cmdLine
import k.common.default
import k.common.extract
import k.common.int
import k.common.isNull
import k.common.long
import k.common.merge
import k.common.minus
import k.common.mustBeFound
import k.common.pairBy
import k.common.same
import k.common.sec
import k.common.str
import k.docker.models.ContainerInstance
import k.docker.models.ContainerParams
import k.docker.models.HealthCheck
import k.docker.models.ImageInstance
import k.docker.models.ImageParams
import k.docker.models.InstanceStatus
import k.docker.models.Logging
import k.docker.models.Network
import k.docker.models.NetworkInstance
import k.docker.models.NetworkParams
import k.docker.models.Service
import k.docker.models.ServiceInstance
import k.docker.models.ServiceParams
import k.docker.models.ServiceType
import k.docker.models.getImage
import k.ofl.OFL

/**
 * Reads Docker state through the CLI. Each list is built once, on first access. Containers look up
 * images, and services use both networks and containers, so reading services first runs every
 * listing.
 */
class Snapshot(private val source: String = "Snapshot") : DockerSnapshot {

    /**
     * Full IDs are requested so that the network targets in a service spec can match network IDs
     * by plain equality.
     */
    override val networks: List<NetworkInstance> by lazy { enum<NetworkParams>("network ls --no-trunc").map { it.networkInstance() }.toList() }

    override val images: List<ImageInstance> by lazy { enum<ImageParams>("image ls --no-trunc").map { it.imageInstance() }.toList() }

    override val containers: List<ContainerInstance> by lazy { enum<ContainerParams>("ps -a --no-trunc").map { it.containerInstance() }.toList() }

    /**
     * Swarm services come first, then one entry for each container that carries no swarm service
     * label.
     */
    override val services: List<ServiceInstance> by lazy {
        val services0 = enum<ServiceParams>("service ls").toList().map { s ->
            val image = getImage(s.spec.taskTemplate.containerSpec.image.substringBefore("@"))
            val s_stack = s.spec.labels["com.docker.stack.namespace"] ?: ""
            val s_networks_i = s.spec.taskTemplate.networks.map { it.target }
            val s_networks0 = networks.filter { it.id in s_networks_i }.map { it.network.name }
            val s_containers = containers.filter { s1 -> s1.service.fullName same s.spec.name }
            // If none of the spec's network targets match a listed network, the networks are taken
            // from the first Up container, then from any container, and otherwise left empty.
            val s_networks = if (s_networks0.isEmpty()) (s_containers.firstOrNull { it.status == InstanceStatus.Up }?.service?.networks
                    ?: s_containers.firstOrNull()?.service?.networks
                    ?: emptyList())
            else s_networks0
            Service(
                    name = s.spec.name - s_stack.merge("_"),

                    registry = image.registry,
                    imageName = image.name,
                    version = image.version,

                    mounts = s.spec.taskTemplate.containerSpec.mounts.associate { it.source to it.target },
                    ports = s.endpoint.ports.associate { it.publishedPort.str to it.targetPort.str },
                    environment = s.spec.taskTemplate.containerSpec.env.associate { it.pairBy("=") },
                    labels = s.spec.labels,
                    sysctls = s.spec.taskTemplate.containerSpec.sysctls,

                    networks = s_networks,
                    replicas = s.spec.mode.replicated.replicas.str,
                    delay = s.spec.updateConfig.delay.let { d -> if (d == 0L) "0s" else Duration(d).str - " " },
                    stack = s_stack,
                    secrets = s.spec.taskTemplate.containerSpec.secrets.map { it.secretName },
                    logging = Logging(
                            s.spec.taskTemplate.logDriver.let { d ->
                                val mf = if (d.options.maxFile.isBlank()) "0" else d.options.maxFile
                                // strip non-numeric characters from both ends before parsing
                                mf.trim { it !in "-0123456789." }.replace(',', '.').toDouble().int
                            },
                            s.spec.taskTemplate.logDriver.name,
                            s.spec.taskTemplate.logDriver.options.maxSize
                    ).normalized,
                    healthCheck = s.spec.taskTemplate.containerSpec.healthcheck.let { h ->
                        HealthCheck(
                                h.test.lastOrNull() ?: "",
                                Duration(h.startPeriod).str - " ",
                                h.retries,
                                Duration(h.interval).str - " ",
                                Duration(h.timeout).str - " "
                        )
                    }.normalized,
                    configs = emptyMap(),
                    jsonMetadata = OFL.EMPTY,

                    type = if (s_stack.isNotBlank()) ServiceType.Stack else ServiceType.Service,
                    arguments = s.spec.taskTemplate.containerSpec.args,

                    generation = s.spec.labels["k.lib.service.generation"]?.trim { it !in "-0123456789." }?.replace(',', '.')?.toDouble()?.long ?: 0L,
                    source = source
            ).let { service ->
                s_containers.count { it.status.online }.let { running ->
                    ServiceInstance(
                            id = s.ID,
                            service = service,
                            created = s.createdAt,
                            status =
                            when {
                                // Zero desired replicas counts as Exited, even if old containers
                                // are still online.
                                s.spec.mode.replicated.replicas == 0 -> InstanceStatus.Exited
                                // Fewer online containers than desired replicas is reported as
                                // Restarting, for example 2 of 3.
                                running < s.spec.mode.replicated.replicas -> InstanceStatus.Restarting
                                else -> InstanceStatus.Up
                            },
                            running = running,
                            statusDuration = Duration(s.updatedAt),
                            containers = s_containers
                    )
                }
            }
        }.toList()
        // Standalone containers are wrapped as single-container services, so running is 0 or 1 and
        // the status is the container's own.
        val services1 = containers.filter { it.service.labels["com.docker.swarm.service.name"].isNull }.map { c ->
            ServiceInstance(
                    id = c.id,
                    service = c.service,
                    created = c.created,
                    status = c.status,
                    running = if (c.status.online) 1 else 0,
                    statusDuration = c.statusDuration,
                    containers = listOf(c)
            )
        }
        // Swarm entries come first, so service() prefers a swarm service when a standalone
        // container has the same name.
        services0 + services1
    }

    /**
     * Matches by service name or by instance ID, and the first match in the list wins.
     */
    fun service(id: String) = services.firstOrNull { it.service.name same id || it.id == id }.mustBeFound(id)

    // Lists IDs with the given docker command and inspects them in parallel batches of 100
    private inline fun <reified T> enum(cmd: String): Stream<T> = cmdLine("docker $cmd --format {{.ID}}", timeout = 10.sec)
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .chunked(100)
            .parallelStream().flatMap { ids -> enum(ids) }

    /**
     * Turns "a=1, b=2,," into {a=1, b=2}. Blank entries are dropped, and with a repeated key the
     * last value is kept.
     */
    private fun getParams(params: String) =
            params
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .associate { it.pairBy("=") }

    /**
     * Only the first IPAM config is used. Subnet and gateway become empty strings when there is
     * none.
     */
    private fun NetworkParams.networkInstance(): NetworkInstance = let { p ->
        val ipam = p.IPAM.config.firstOrNull()
        NetworkInstance(
                id = p.id,
                network = Network(
                        name = p.name,
                        attachable = p.attachable,
                        scope = p.scope,
                        driver = p.driver,
                        subnet = ipam?.subnet ?: "",
                        gateway = ipam?.gateway ?: "",
                        options = p.options,
                        labels = p.labels
                ),
                containers = p.containers.values.map { it.name }
        )
    }

    private fun ContainerParams.containerInstance(): ContainerInstance = let { p ->
        val ser_name = p.config.labels["com.docker.swarm.service.name"] ?: p.name.drop(1)
        // Both sides have the "sha256:" style prefix removed, matching how imageInstance stores
        // IDs. If the image is unknown, registry, name and version are left empty.
        val image = images.firstOrNull { it.id == p.image.substringAfter(":") }.let {
            it?.image?.let { img -> it to img }
        }
        val ser_stack = p.config.labels["com.docker.stack.namespace"] ?: ""
        ContainerInstance(
                id = p.id,
                service = Service(
                        name = ser_name - ser_stack.merge("_"),
                        registry = image?.second?.registry ?: "",
                        imageName = image?.second?.name ?: "",
                        version = image?.second?.version ?: "",
                        mounts = p.mounts.associate { it.destination.pairBy("=") },
                        ports = p.hostConfig.portBindings.entries.associate { it.key.substringBefore("/") to (it.value extract "HostPort\"\\s*:\\s*\"(\\d*)").default("0") },
                        environment = p.config.env.associate { it.pairBy("=") },
                        labels = p.config.labels,
                        networks = p.networkSettings.networks.keys.toList(),
                        sysctls = emptyMap(),
                        replicas = "1",
                        delay = "0s",
                        stack = ser_stack,
                        secrets = emptyList(),
                        logging = Logging(),
                        healthCheck = HealthCheck(),
                        configs = emptyMap(),
                        jsonMetadata = OFL.EMPTY,
                        type = ServiceType.Container,
                        source = source
                ),
                created = p.created,
                status = with(Docker) { p.state.status.status },
                statusDuration = if (with(Docker) { p.state.status.status } == InstanceStatus.Exited) Duration(p.state.finishedAt) else Duration(p.state.startedAt),
                exitCode = p.state.exitCode
        )
    }

    private fun ImageParams.imageInstance(): ImageInstance = run {
        // The name comes from the first repo tag, then from the first digest without "@…", and
        // otherwise "unknown" for untagged images.
        ImageInstance(id = id.substringAfter(":"), getImage(if (repoTags.isNotEmpty()) repoTags.first() else if (repoDigests.isNotEmpty()) repoDigests.first().substringBefore("@") else "unknown"),
                created,
                config.labels)
    }

    companion object {
        /**
         * Runs no commands and holds only empty lists.
         */
        val EMPTY: DockerSnapshot = object : DockerSnapshot {
            override val networks = emptyList<NetworkInstance>()
            override val images = emptyList<ImageInstance>()
            override val containers = emptyList<ContainerInstance>()
            override val services = emptyList<ServiceInstance>()
        }
    }
}
