/*
 * Lists the lifecycle operations that ContainerController, ServiceController and StackController
 * each implement for deploying a Service.
 */
package k.docker.engine

import k.docker.models.Service
import k.docker.models.ServiceInstance

interface ControllerEngine {
    fun create(service: Service):String
    fun update(instance: ServiceInstance, service: Service):String
    fun remove(id: String)
    fun scale(id: String, count: Int)
    fun restart(id: String)
}
