/*
 * Builds a read-only picture of the local Docker engine by listing networks, images, containers
 * and swarm services through the docker CLI and inspecting their IDs in batches. Each list loads
 * lazily on first access and is then kept. Building containers reads images, and building services
 * reads networks and containers, so touching services triggers those loads first. Services merge
 * swarm services with one pseudo-service per container lacking the swarm service label.
 */
package k.docker

import java.util.stream.Stream
import k.common.Duration
import k.common.cmdLine
import k.common.default_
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
import k.docker.models.image

/**
 * Label key read from containers and service specs to find the swarm service a container belongs
 * to.
 */
internal const val swarmServiceLabel = "com.docker.swarm.service.name"
internal const val swarmStackLabel = "com.docker.stack.namespace"
/**
 * Upper bound on IDs passed to one inspect command; a listing of 250 IDs runs as batches of 100,
 * 100 and 50.
 */
internal const val maxCmdParams = 100

class Snapshot(private val source: String = "Snapshot") : DockerSnapshot {

    override val networks: List<NetworkInstance> by lazy { enum<NetworkParams>("network ls --no-trunc").map { it.networkInstance() }.toList() }

    override val images: List<ImageInstance> by lazy { enum<ImageParams>("image ls --no-trunc").map { it.imageInstance() }.toList() }

    override val containers: List<ContainerInstance> by lazy { enum<ContainerParams>("ps -a --no-trunc").map { it.containerInstance() }.toList() }

    /**
     * Parallel batches may finish in any order, so the order of swarm services is not tied to the
     * listing order.
     */
    override val services: List<ServiceInstance> by lazy {
        val swarmServices = enum<ServiceParams>("service ls").toList().map { s ->
            val image = s.Spec.TaskTemplate.ContainerSpec.Image.substringBefore("@").image
            val stack = s.Spec.Labels[swarmStackLabel] ?: ""
            // Spec network IDs are resolved to names through the network snapshot; an ID not
            // present there is silently dropped.
            val networkIds = s.Spec.TaskTemplate.Networks.map { it.Target }
            val specNetworks = networks.filter { it.id in networkIds }.map { it.network.name }
            val serviceContainers = containers.filter { container -> container.service.fullName same s.Spec.Name }
            // Without spec networks, the networks of the first Up container are used, then those
            // of the first container, then none.
            val serviceNetworks = if (specNetworks.isEmpty()) (serviceContainers.firstOrNull { it.status == InstanceStatus.Up }?.service?.networks
                    ?: serviceContainers.firstOrNull()?.service?.networks
                    ?: emptyList())
            else specNetworks
            Service(
                    name = s.Spec.Name - stack.merge("_"),

                    registry = image.registry,
                    image = image.name,
                    version = image.version,

                    mounts = s.Spec.TaskTemplate.ContainerSpec.Mounts.associate { it.Source to it.Target },
                    ports = s.Endpoint.Ports.associate { it.PublishedPort.str to it.TargetPort.str },
                    environment = s.Spec.TaskTemplate.ContainerSpec.Env.associate { it.pairBy("=") },
                    labels = s.Spec.Labels,
                    sysCtl = s.Spec.TaskTemplate.ContainerSpec.Sysctls,

                    networks = serviceNetworks,
                    scale = s.Spec.Mode.Replicated.Replicas.str,
                    updateDelay = s.Spec.UpdateConfig.Delay.let { d -> if (d == 0L) "0s" else Duration(d).str - " " },
                    stack = stack,
                    secrets = s.Spec.TaskTemplate.ContainerSpec.Secrets.map { it.SecretName },
                    logging = Logging(
                            s.Spec.TaskTemplate.LogDriver.let { d ->
                                val maxFile = if (d.Options.maxFile.isBlank()) "0" else d.Options.maxFile
                                // strip non-numeric characters from both ends before parsing
                                maxFile.trim { it !in "-0123456789." }.replace(',', '.').toDouble().int
                            },
                            s.Spec.TaskTemplate.LogDriver.Name,
                            s.Spec.TaskTemplate.LogDriver.Options.maxSize
                    ).normalized,
                    healthCheck = s.Spec.TaskTemplate.ContainerSpec.Healthcheck.let { h ->
                        HealthCheck(
                                h.Test.lastOrNull() ?: "",
                                Duration(h.StartPeriod).str - " ",
                                h.Retries,
                                Duration(h.Interval).str - " ",
                                Duration(h.Timeout).str - " "
                        )
                    }.normalized,

                    type = if (stack.isNotBlank()) ServiceType.Stack else ServiceType.Service,
                    args = s.Spec.TaskTemplate.ContainerSpec.Args,

                    generation = s.Spec.Labels["k.lib.service.generation"]?.trim { it !in "-0123456789." }?.replace(',', '.')?.toDouble()?.long ?: 0L,
                    source = source
            ).let { service ->
                serviceContainers.count { it.status.online }.let { running ->
                    ServiceInstance(
                            id = s.ID,
                            service = service,
                            created = s.CreatedAt,
                            status =
                            when {
                                // Zero replicas reads as Exited; with 3 replicas and 2 online
                                // containers, 2 < 3 gives Restarting, and 3 or more gives Up.
                                s.Spec.Mode.Replicated.Replicas == 0 -> InstanceStatus.Exited
                                running < s.Spec.Mode.Replicated.Replicas -> InstanceStatus.Restarting
                                else -> InstanceStatus.Up
                            },
                            running = running,
                            statusDuration = Duration(s.UpdatedAt),
                            containers = serviceContainers
                    )
                }
            }
        }.toList()
        // Every container without the swarm service label becomes its own instance, counting 1
        // running when its status is online.
        val standaloneServices = containers.filter { it.service.labels[swarmServiceLabel].isNull }.map { c ->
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
        // Swarm services come first, followed by standalone containers.
        swarmServices + standaloneServices
    }

    /**
     * Takes the first instance whose service name matches through same or whose ID is equal, and
     * hands the result, possibly null, to mustBeFound.
     */
    fun service(id: String) = services.firstOrNull { it.service.name same id || it.id == id }.mustBeFound(id)

    // Lists IDs with the given docker command and inspects them in parallel batches of 100
    private inline fun <reified T> enum(cmd: String): Stream<T> = cmdLine("docker $cmd --format {{.ID}}", timeOut = 10.sec)
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .chunked(maxCmdParams)
            .parallelStream().flatMap { ids -> enum(ids) }

    /** Inspects one chunk of IDs with the inspector of [T]. */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> enum(ids: List<String>): Stream<T> = when (T::class) {
        // Dispatch depends on the reified type; any type outside these four fails with
        // IllegalStateException.
        ContainerParams::class -> ContainersInspector(ids)
        ImageParams::class -> ImagesInspector(ids)
        NetworkParams::class -> NetworksInspector(ids)
        ServiceParams::class -> ServiceParamsLoader(ids)
        else -> error("No inspector for ${T::class}")
    } as Stream<T>

    /**
     * "a=1, b=2" splits into the trimmed pieces "a=1" and "b=2", and pairBy("=") turns each into a
     * map entry; empty pieces are skipped.
     */
    private fun getParams(params: String) =
            params
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .associate { it.pairBy("=") }

    private fun NetworkParams.networkInstance(): NetworkInstance = let { p ->
        val ipam = p.IPAM.Config.firstOrNull()
        NetworkInstance(
                id = p.Id,
                network = Network(
                        name = p.Name,
                        attachable = p.Attachable,
                        scope = p.Scope,
                        driver = p.Driver,
                        subnet = ipam?.Subnet ?: "",
                        gateway = ipam?.Gateway ?: "",
                        options = p.Options,
                        labels = p.Labels
                ),
                containers = p.Containers.values.map { it.Name }
        )
    }

    private fun ContainerParams.containerInstance(): ContainerInstance = let { p ->
        val serviceName = p.Config.Labels[swarmServiceLabel] ?: p.Name.drop(1)
        // Both sides drop the text up to ":", since imageInstance stores IDs that way;
        // "sha256:abc" matches id "abc". No match leaves registry, image and version empty.
        val image = images.firstOrNull { it.id == p.Image.substringAfter(":") }.let {
            it?.image?.let { img -> it to img }
        }
        val stack = p.Config.Labels[swarmStackLabel] ?: ""
        ContainerInstance(
                id = p.Id,
                service = Service(
                        name = serviceName - stack.merge("_"),
                        registry = image?.second?.registry ?: "",
                        image = image?.second?.name ?: "",
                        version = image?.second?.version ?: "",
                        mounts = p.Mounts.associate { it.Source to it.Destination },
                        ports = p.HostConfig.PortBindings.entries.associate { (it.value extract "HostPort\"\\s*:\\s*\"(\\d*)").default_("0") to it.key.substringBefore("/") },
                        environment = p.Config.Env.associate { it.pairBy("=") },
                        labels = p.Config.Labels,
                        networks = p.NetworkSettings.Networks.keys.toList(),
                        sysCtl = emptyMap(),
                        scale = "1",
                        updateDelay = "0s",
                        stack = stack,
                        secrets = emptyList(),
                        logging = Logging(),
                        healthCheck = HealthCheck(),
                        type = ServiceType.Container,
                        source = source
                ),
                created = p.Created,
                status = with(Docker) { p.State.Status.status },
                statusDuration = if (with(Docker) { p.State.Status.status } == InstanceStatus.Exited) Duration(p.State.FinishedAt) else Duration(p.State.StartedAt),
                exitCode = p.State.ExitCode
        )
    }

    private fun ImageParams.imageInstance(): ImageInstance = run {
        // The name comes from the first repo tag, else the first repo digest cut before "@", else
        // "unknown".
        ImageInstance(id = Id.substringAfter(":"), (if (RepoTags.isNotEmpty()) RepoTags.first() else if (RepoDigests.isNotEmpty()) RepoDigests.first().substringBefore("@") else "unknown").image,
                Created,
                Config.Labels)
    }

    companion object {
        /**
         * A snapshot whose four lists are all empty, needing no docker calls.
         */
        val EMPTY: DockerSnapshot = object : DockerSnapshot {
            override val networks = emptyList<NetworkInstance>()
            override val images = emptyList<ImageInstance>()
            override val containers = emptyList<ContainerInstance>()
            override val services = emptyList<ServiceInstance>()
        }
    }
}
