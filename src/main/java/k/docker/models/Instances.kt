package k.docker.models

import java.util.Date

import k.common.Duration

/** The state of a container or service as Docker reports it. */
enum class InstanceStatus(val online: Boolean) {
    Up(true), Restarting(true), Exited(false), Created(false), NotExist(false)
}

enum class ServiceType { Service, Stack, Container }

/** A swarm service, stack service or standalone container with what runs of it. */
data class ServiceInstance(val id: String,
                           val service: Service,
                           val created: Date,
                           val status: InstanceStatus,
                           val running: Int,
                           val statusDuration: Duration,
                           val containers: List<ContainerInstance>)

data class ImageInstance(val id: String, val image: Image, val created: Date, val labels: Map<String, String>)

data class NetworkInstance(val id: String, val network: Network, val containers: List<String>)
