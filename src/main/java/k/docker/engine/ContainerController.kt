/*
 * Runs services as single containers through Docker. Create starts a container in Tty mode, and
 * update removes the old one and creates anew.
 */
package k.docker.engine

import k.docker.Docker
import k.docker.models.ContainerRunMode
import k.docker.models.Service
import k.docker.models.ServiceInstance

class ContainerController : ControllerEngine {

    override fun create(service: Service):String {
        return Docker.createContainer(service, mode = ContainerRunMode.Tty)
    }

    override fun update(instance: ServiceInstance, service: Service): String {
        // Removal uses the new service's fullName, not the instance ID, and the instance argument
        // is not used.
        Docker.removeContainer(service.fullName)
        return create(service)
    }

    override fun remove(id: String) {
        Docker.removeContainer(id)
    }

    override fun scale(id: String, count: Int) {
        // Zero stops the container, and any other count just starts it; no more containers are
        // added.
        when (count) {
            0 -> Docker.stopContainer(id)
            else -> Docker.startContainer(id)
        }
    }

    override fun restart(id: String) {
        Docker.restartContainer(id)
    }
}
