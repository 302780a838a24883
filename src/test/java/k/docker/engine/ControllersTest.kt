/*
 * The same lifecycle calls are made through the ControllerEngine interface for standalone
 * containers, swarm services and stacks. Each step is checked with docker inspect. At the end, the
 * test checks that remove has deleted the object.
 */
package k.docker.engine

import k.common.cmdLine
import k.common.mute
import k.docker.Docker
import k.docker.Snapshot
import k.docker.baseService
import k.docker.inspect
import k.docker.name
import k.docker.models.Service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ControllersTest {

    @Test
    fun `a container is driven through its controller`() {
        val service = baseService(name("cc"))
        val engine: ControllerEngine = ContainerController()
        try {
            engine.create(service)
            // create leaves the container created but not started, with a TTY allocated.
            assertEquals("true created", inspect(service.name, "{{.Config.Tty}} {{.State.Status}}"))
            // Scaling to 1 and then restarting leaves the container running, and scaling to 0
            // stops it.
            engine.scale(service.name, 1)
            engine.restart(service.name)
            assertEquals("running", inspect(service.name, "{{.State.Status}}"))
            engine.scale(service.name, 0)
            assertEquals("exited", inspect(service.name, "{{.State.Status}}"))
            engine.update(Snapshot().service(service.name), service.copy(environment = mapOf("A" to "2")))
            // The new environment replaces the old one rather than being added to it.
            assertEquals("[A=2]", inspect(service.name, "{{.Config.Env}}"))
        } finally {
            engine.remove(service.name)
        }
        // The anchored name filter matches only this exact container name, not names that contain
        // it.
        assertEquals("", cmdLine("docker ps -aq --filter name=^${service.name}$").trim())
    }

    @Test
    fun `swarm services and stacks are driven through their controllers`() {
        val stack = name("cstack")
        listOf(ServiceController() to baseService(name("cs")), StackController() to baseService(name("ct")).copy(stack = stack))
            .forEach { (engine, service) -> drive(engine, service) }
        // Removing the stack itself is left until both services have been driven.
        Docker.removeStack(stack)
    }

    private fun drive(engine: ControllerEngine, service: Service) {
        // For a stacked service, fullName carries the stack prefix, which is the name swarm uses
        // for it.
        val id = service.fullName
        try {
            engine.create(service)
            engine.scale(id, 2)
            assertEquals("2", inspect(id, "{{.Spec.Mode.Replicated.Replicas}}"))
            // scale stays at 2 in the desired service so that the update keeps the two replicas.
            engine.update(Snapshot().service(service.name), service.copy(scale = "2", environment = mapOf("A" to "2")))
            assertEquals("[A=2]", inspect(id, "{{.Spec.TaskTemplate.ContainerSpec.Env}}"))
            engine.restart(id)
            assertEquals("1", inspect(id, "{{.Spec.TaskTemplate.ForceUpdate}}"))
        } finally {
            mute { engine.remove(id) }
        }
        // mute gives null when inspect fails, which here means the service is gone.
        assertTrue(mute { inspect(id, "{{.ID}}") } == null)
    }
}
