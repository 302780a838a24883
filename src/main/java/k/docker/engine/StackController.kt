/*
 * Deploys a Service as a stack, but removes, scales and restarts it through the service-level
 * Docker calls.
 */
package k.docker.engine

import k.docker.Docker
import k.docker.models.Service
import k.docker.models.ServiceInstance

class StackController :ControllerEngine {
    override fun create(service: Service): String {
        return Docker.createStack(service)
    }

    override fun update(instance: ServiceInstance, service: Service): String {
        // An update just deploys the stack again from the new service; the instance argument is
        // not used.
        return create(service)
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
