/*
 * These tests check the model layer without calling Docker. They cover how a Service is rendered
 * as a script, the names and labels derived from its fields, how image references are parsed and
 * printed, and how status text from Docker maps onto InstanceStatus.
 */
package k.docker

import k.common.Duration
import k.docker.Docker.status
import k.docker.models.CheckRule
import k.docker.models.Image
import k.docker.models.InstanceStatus
import k.docker.models.Service
import k.docker.models.image
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelsTest {

    @Test
    fun `service scripts drop bookkeeping and keep what defines the service`() {
        val service = Service("web", "127.0.0.1:5000", "app", "1.0", ports = mapOf("80" to "8080"), networks = listOf("front"),
            stack = "shop", scale = "3", updateDelay = "10s", labels = mapOf("a" to "b"), generation = 7)
        // This copy changes only fields that the short script is expected to leave out: an added
        // ingress network, checks, files, generation, source, priority, role and hidden. So
        // asScript must match while asFullScript must differ.
        val bookkept = service.copy(networks = listOf("front", "ingress"), checks = mapOf("up" to CheckRule()),
            files = mapOf("f" to "x"), generation = 8, source = "s", priority = 2, role = "r", hidden = true)
        assertEquals(service.asScript, bookkept.asScript)
        assertNotEquals(service.asFullScript, bookkept.asFullScript)
        // Image, ports and environment define the service, so changing any one of them must change
        // asScript.
        listOf(service.copy(image = "other"), service.copy(ports = mapOf("81" to "8080")), service.copy(environment = mapOf("A" to "1")))
            .forEach { assertNotEquals(service.asScript, it.asScript) }
        assertEquals("127.0.0.1:5000/app:1.0", service.fullImageName)
        assertEquals("shop_web", service.fullName)
        // A nonzero generation is added as the k.lib.service.generation label, while generation 0
        // adds no label at all.
        assertEquals(mapOf("a" to "b", "k.lib.service.generation" to "7"), service.fixedLabels)
        assertEquals(mapOf("a" to "b"), service.copy(generation = 0).fixedLabels)
        // This is the value the test pins for scale 3 with a 10s update delay.
        assertEquals(Duration("2m30s"), service.estimatedMaintenanceDuration)
    }

    @Test
    fun `image references and the states Docker prints`() {
        assertEquals(Image("127.0.0.1:5000", "app", "1.0"), "127.0.0.1:5000/app:1.0".image)
        // A bare name gets an empty registry and the version latest.
        assertEquals(Image("", "app", "latest"), "app".image)
        // fullName lowercases the registry and the image name but keeps the version as given.
        assertEquals("reg/app:1.0", Image("Reg", "App", "1.0").fullName)
        // Both the sentence style of docker ps ("Up 3 minutes", "Exited (0) …") and single state
        // words are accepted, and paused counts as Up.
        mapOf("Up 3 minutes" to InstanceStatus.Up, "running" to InstanceStatus.Up, "paused" to InstanceStatus.Up, "restarting" to InstanceStatus.Restarting,
            "Exited (0) 2 seconds ago" to InstanceStatus.Exited, "failed" to InstanceStatus.Exited, "complete" to InstanceStatus.Exited,
            "removing" to InstanceStatus.Exited, "dead" to InstanceStatus.Exited, "created" to InstanceStatus.Created,
            "notexist" to InstanceStatus.NotExist).forEach { (text, state) -> assertEquals(state, text.status) }
        // Text that matches no known state is rejected rather than mapped to a default.
        assertThrows<IllegalStateException> { "bogus".status }
    }
}
