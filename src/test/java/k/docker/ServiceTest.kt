/*
 * These integration tests run against the live swarm host set up in Host.kt. The first test takes
 * one swarm service through its whole life: it first creates the secret and network the service
 * refers to, then checks the read-back against the input, then updates, scales, restarts and
 * removes it. Cleanup happens in a fixed order. The service goes first, then the test waits for
 * its containers, and only then removes the secret and network, because Docker refuses to remove
 * them while they are in use. The second test does the same for a one-service stack.
 */
package k.docker

import k.common.cmdLine
import k.common.mute
import k.docker.models.HealthCheck
import k.docker.models.InstanceStatus
import k.docker.models.Logging
import k.docker.models.Network
import k.docker.models.ServiceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServiceTest {

    @Test
    fun `a swarm service is created with every field, read back, updated, scaled, restarted and removed`() {
        val secret = name("svc-secret")
        val network = name("svc-net")
        // Nearly every Service field is given a non-default value, so the round-trip comparison
        // below covers them all.
        val service = baseService(name("svc")).copy(scale = "2", mounts = mapOf(temp().path to "/data"),
            ports = mapOf("18093" to "80"), environment = mapOf("A" to "1"), labels = mapOf("k.test" to "svc"),
            secrets = listOf(secret), logging = Logging(3, "json-file", "1m"),
            healthCheck = HealthCheck("cat /etc/hostname", "1s", 2, "2s", "3s"), networks = listOf(network),
            updateDelay = "1m30s", args = listOf("sleep", "1000"), generation = 4)
        Docker.createSecret(secret, "s3cret", 1)
        // Swarm services can only join overlay networks, and attachable also lets standalone
        // containers use this one.
        Docker.createNetwork(Network(network, attachable = true, driver = "overlay"), emptyMap())
        try {
            Docker.createService(service)
            // Creation returns before the tasks start, so the test polls for up to 60 seconds
            // until both replicas run.
            assertTrue(eventually { Snapshot().service(service.name).running == 2 })
            val created = Snapshot().service(service.name)
            assertEquals(InstanceStatus.Up, created.status)
            assertEquals(2, created.containers.size)
            // The only difference expected after reading the service back is source, which
            // Snapshot fills in. Any field that fails to round-trip breaks this assertion.
            assertEquals(service.copy(source = "Snapshot").asFullScript, created.service.asFullScript)
            assertTrue(Docker.getServiceOutput(service.name).contains("sleep 1000"))

            // updateService takes the current instance and the full desired service. Fields
            // changed here must replace the old values, not merge with them.
            Docker.updateService(created, service.copy(environment = mapOf("B" to "2"), args = listOf("sleep", "2000"),
                updateDelay = "1s", ports = mapOf("18094" to "80")))
            val updated = Snapshot().service(service.name).service
            assertEquals(mapOf("B" to "2"), updated.environment)
            assertEquals(mapOf("18094" to "80"), updated.ports)
            assertEquals(listOf("sleep", "2000"), updated.args)
            assertEquals("1s", updated.updateDelay)

            Docker.scaleService(service.name, 1)
            // Both the running count and the scale in the spec are checked, since the spec changes
            // before the tasks do.
            assertTrue(eventually { Snapshot().service(service.name).let { it.running == 1 && it.service.scale == "1" } })
            Docker.restartService(service.name)
            // A single restart is expected to show up as ForceUpdate counted up to 1.
            assertEquals("1", inspect(service.name, "{{.Spec.TaskTemplate.ForceUpdate}}"))
        } finally {
            // mute keeps a failed removal from stopping the rest of the cleanup.
            mute { Docker.removeService(service.name) }
            // This waits until no container of the service is left, so the secret and network
            // below are no longer in use.
            eventually { cmdLine("docker ps -q --filter label=com.docker.swarm.service.name=${service.name}").isBlank() }
            mute { Docker.removeSecret(secret) }
            mute { Docker.removeNetwork(network) }
        }
        // Once the service is gone, inspect fails with IllegalStateException.
        assertThrows<IllegalStateException> { inspect(service.name, "{{.ID}}") }
    }

    @Test
    fun `a stack is deployed and removed`() {
        val stack = name("stack")
        // Setting stack makes createStack deploy the service under that stack.
        val service = baseService(name("web")).copy(stack = stack, scale = "2", environment = mapOf("A" to "1"),
            mounts = mapOf(temp().path to "/data"))
        try {
            Docker.createStack(service)
            assertTrue(eventually { Snapshot().service(service.name).running == 2 })
            val deployed = Snapshot().service(service.name).service
            assertEquals(ServiceType.Stack, deployed.type)
            assertEquals(stack, deployed.stack)
            assertEquals(mapOf("A" to "1"), deployed.environment)
            assertEquals(service.mounts, deployed.mounts)
        } finally {
            Docker.removeStack(stack)
        }
        // Stack removal finishes asynchronously, so the test polls until the stack is no longer
        // listed.
        assertTrue(eventually { cmdLine("docker stack ls --format '{{.Name}}'").lines().none { it == stack } })
    }
}
