/*
 * These tests read live engine state through Snapshot and exercise its JSON decoding. The first
 * creates a network and a standalone container, then checks that Snapshot returns them with the
 * same fields, can look the container up by name or by id, and rejects unknown names. The second
 * checks that raw inspection yields one untyped JSON element per requested id, in order. The third
 * feeds inspect-style JSON straight to the deserializer to pin down its errors and its handling of
 * null.
 */
package k.docker

import k.docker.models.InstanceStatus
import k.docker.models.Network
import k.docker.models.ServiceParams
import k.docker.models.ServiceType
import k.docker.models.image
import k.serializing.json.JsonNode
import k.serializing.json.JsonObject
import k.serializing.json.JsonProperty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SnapshotTest {

    @Test
    fun `the snapshot reads networks, images, containers and services from the engine`() {
        // Subnet and gateway are set explicitly so that the values read back can be compared
        // exactly.
        val network = Network(name("snap-net"), attachable = true, scope = "swarm", driver = "overlay",
            subnet = "10.98.0.0/24", gateway = "10.98.0.1", labels = mapOf("k.test" to "snap"))
        val container = baseService(name("snap")).copy(mounts = mapOf(temp().path to "/data"),
            ports = mapOf("18097" to "80"), environment = mapOf("A" to "1"), labels = mapOf("k.test" to "snap"))
        Docker.createNetwork(network, network.labels)
        val id = Docker.createContainer(container)
        try {
            Docker.startContainer(id)
            val snapshot = Snapshot()
            // Options are cleared before the comparison, so driver options reported by the engine
            // are ignored.
            assertEquals(network, snapshot.networks.first { it.network.name == network.name }.network.copy(options = mapOf()))
            // The base image is expected to appear with no labels.
            assertTrue(snapshot.images.any { it.image == "kbase:latest".image && it.labels.isEmpty() })
            val instance = snapshot.service(container.name)
            // A standalone container is one instance with one running container, whose id is the
            // one createContainer returned.
            assertEquals(listOf(ServiceType.Container, InstanceStatus.Up, 1, listOf(id)),
                listOf(instance.service.type, instance.status, instance.running, instance.containers.map { it.id }))
            // Docker attaches a container with no network to bridge, so the expected script adds
            // that network.
            assertEquals(container.copy(type = ServiceType.Container, networks = listOf("bridge")).asFullScript, instance.service.asFullScript)
            // Looking up by container id yields an instance equal to the one found by name.
            assertEquals(instance, snapshot.service(id))
            assertThrows<NoSuchElementException> { snapshot.service(name("missing")) }
        } finally {
            Docker.removeContainer(id)
            Docker.removeNetwork(network.name)
        }
        // Every list in Snapshot.EMPTY must be empty, so their combined list is empty too.
        assertTrue(with(Snapshot.EMPTY) { networks + images + containers + services }.isEmpty())
    }

    @Test
    fun `raw inspect gives one untyped element per id`() {
        // The containers are created but never started, because inspection works on containers
        // that are only created.
        val ids = listOf(name("raw1"), name("raw2")).map { Docker.createContainer(baseService(it)) }
        try {
            val elements = ContainerListInspector(ids).toList()
            // Elements come back in the same order as the ids, each as a JsonObject whose Id
            // property holds that id.
            assertEquals(ids, elements.map { ((it as JsonObject)["Id"] as JsonProperty).value })
        } finally {
            ids.forEach { Docker.removeContainer(it) }
        }
    }

    @Test
    fun `inspect text fails on a missing or mistyped member and reads null as empty`() {
        // Decoding uses the JSON text both as the source for error messages and as the parsed
        // tree.
        fun ports(json: String) = ServiceListDeSerializer(json).deSerialize<List<ServiceParams.Port>>(JsonNode.parse(json))
        assertEquals(8080, ports("""[{"Protocol":"tcp","TargetPort":80,"PublishedPort":8080}]""").single().PublishedPort)
        // Errors name the path of the failing member, here the first array element's
        // PublishedPort.
        assertTrue(assertThrows<IllegalArgumentException> { ports("""[{"Protocol":"tcp","TargetPort":80}]""") }
            .message!!.contains("[0].PublishedPort"))
        assertTrue(assertThrows<IllegalArgumentException> { ports("""[{"Protocol":"tcp","TargetPort":"eighty","PublishedPort":1}]""") }
            .message!!.contains("[0].TargetPort"))
        // Env and Networks are null, and Healthcheck is left out entirely.
        val spec = """{"ContainerSpec":{"Env":null},"Networks":null}"""
        val template = ServiceListDeSerializer(spec).deSerialize<ServiceParams.TaskTemplate>(JsonNode.parse(spec))
        // Null lists decode as empty lists, and the missing Healthcheck decodes with an Interval
        // of 0.
        assertEquals(listOf(emptyList<String>(), emptyList<Any>(), 0L), listOf(template.ContainerSpec.Env, template.Networks,
            template.ContainerSpec.Healthcheck.Interval))
    }
}
