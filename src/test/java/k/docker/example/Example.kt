package k.docker.example

import k.docker.Snapshot
import k.docker.engine.ServiceController
import k.docker.models.Service
import k.docker.models.ServiceInstance

/** Creates a swarm service from the base image, shows it, scales it, shows it again and removes it. */
fun main() {
    val service = Service("k-example", registry = "", image = "kbase", version = "latest", environment = mapOf("GREETING" to "hello"))
    val controller = ServiceController()
    controller.create(service)
    try {
        show(Snapshot().service(service.name))
        controller.scale(service.name, 2)
        show(Snapshot().service(service.name))
    } finally {
        controller.remove(service.name)
    }
}

private fun show(instance: ServiceInstance) {
    println("${instance.service.name}: ${instance.status}, ${instance.running} running")
    instance.containers.forEach { println("  container ${it.id.take(12)} ${it.status}") }
    println(instance.service.asScript)
}
