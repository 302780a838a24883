/*
 * Groups lists of images, containers, services and networks behind one interface.
 */
package k.docker

import k.docker.models.ContainerInstance
import k.docker.models.ImageInstance
import k.docker.models.NetworkInstance
import k.docker.models.ServiceInstance

interface DockerSnapshot {
    /**
     * Each property is a val of read-only List, so nothing can reassign or add through this type.
     */
    val images: List<ImageInstance>
    val containers: List<ContainerInstance>
    val services: List<ServiceInstance>
    val networks: List<NetworkInstance>
}
