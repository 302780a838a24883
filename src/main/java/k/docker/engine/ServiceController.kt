/*
 * Manages a Service as a swarm service by passing each operation straight to the matching Docker
 * service call.
 */
package k.docker.engine

import k.docker.Docker
import k.docker.models.Service
import k.docker.models.ServiceInstance

class ServiceController : ControllerEngine {
    override fun create(service: Service): String {
        return Docker.createService(service)
    }

    override fun update(instance: ServiceInstance, service: Service): String {
        return Docker.updateService(instance, service)
    }

    override fun remove(id: String) {
        Docker.removeService(id)
    }

    override fun scale(id: String, count: Int) {
        Docker.scaleService(id, count)
    }

    override fun restart(id: String) {
        Docker.restartService(id)
    }
}
