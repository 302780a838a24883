/*
 * Integration tests that drive a live Docker engine through Docker's methods and check each effect
 * by reading it back with Docker's Go templates or CLI listings. Tests that create containers,
 * images, networks or secrets remove them, mostly in finally blocks, so a failed assertion still
 * cleans up, and then check that the object is gone. Image tests start from a local kbase:latest
 * image. The registry tests expect the registry held in registry to accept its login. The first
 * two tests need no objects: they check how engine versions order and how settings are dropped for
 * older engines.
 */
package k.docker

import java.io.File
import k.common.cmdLine
import k.common.mute
import k.common.sec
import k.docker.models.DockerRegistry
import k.docker.models.Image
import k.docker.models.Network
import k.docker.models.image
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DockerTest {

    @Test
    fun `engine version and the sysctls it takes`() {
        // The reported version must match what the CLI prints for the server.
        assertEquals(cmdLine("docker version --format '{{.Server.Version}}'").trim(), Docker.version)
        val service = baseService("v").copy(sysCtl = mapOf("net.ipv4.ip_forward" to "1"))
        // Sysctls survive for the running engine and for 19.3, but compatible clears them for
        // 18.9.
        assertEquals(service.sysCtl, service.compatible(Docker.version).sysCtl)
        assertEquals(service.sysCtl, service.compatible("19.3").sysCtl)
        assertEquals(emptyMap<String, String>(), service.compatible("18.9").sysCtl)
    }

    @Test
    fun `versions compare part by part`() {
        // The sign is positive when the second argument is newer. Parts compare as numbers: 9
        // against 10 makes 1.10 the newer, where text order would say the opposite.
        assertTrue(Docker.compareVersions("1.9", "1.10") > 0)
        assertTrue(Docker.compareVersions("2.0", "1.10") < 0)
        // A suffix such as -rc1 is not compared, and a non-numeric version like latest compares
        // equal.
        assertEquals(0, Docker.compareVersions("1.2-rc1", "1.2"))
        assertEquals(0, Docker.compareVersions("latest", "1.2"))
        // An engine at 18.9 is below the required 19.3, so the fallback "old" is returned and the
        // block is not used.
        assertEquals("old", Docker.apiCheck("18.9", "19.3", "old") { "new" })
    }

    @Test
    fun `a container is created with its settings, started, stopped, restarted, renamed and removed`() {
        val dir = temp()
        // Mounts and ports map host to container: host port 18091 is published as the container's
        // 80/tcp.
        val service = baseService(name("c")).copy(mounts = mapOf(dir.path to "/data"), ports = mapOf("18091" to "80"),
            environment = mapOf("GREETING" to "hello world"), labels = mapOf("k.test" to "c"),
            sysCtl = mapOf("net.ipv4.ip_forward" to "1"))
        // Trapping TERM to exit 0 lets stopContainer end the loop at once.
        val id = Docker.createContainer(service, mapOf("k.extra" to "x"), "trap 'exit 0' TERM; while :; do sleep 1; done")
        try {
            // Each expected string is what Docker prints for the template, so every setting,
            // including the extra label map, is checked as the engine stored it.
            assertEquals("$dir:/data", inspect(id, "{{range .Mounts}}{{.Source}}:{{.Destination}}{{end}}"))
            assertEquals("""{"80/tcp":[{"HostIp":"","HostPort":"18091"}]}""", inspect(id, "{{json .HostConfig.PortBindings}}"))
            assertEquals("[GREETING=hello world]", inspect(id, "{{.Config.Env}}"))
            assertEquals("c x", inspect(id, "{{index .Config.Labels \"k.test\"}} {{index .Config.Labels \"k.extra\"}}"))
            assertEquals("""{"net.ipv4.ip_forward":"1"}""", inspect(id, "{{json .HostConfig.Sysctls}}"))
            // The rename takes the container as listed in a Snapshot, found by its id.
            Docker.renameContainer(Snapshot().containers.first { it.id == id }, name("renamed"))
            // Docker reports container names with a leading slash.
            assertEquals("/${name("renamed")}", inspect(id, "{{.Name}}"))
            Docker.startContainer(id)
            assertEquals("running", inspect(id, "{{.State.Status}}"))
            Docker.stopContainer(id)
            assertEquals("exited", inspect(id, "{{.State.Status}}"))
            Docker.restartContainer(id)
            assertEquals("running", inspect(id, "{{.State.Status}}"))
        } finally {
            Docker.removeContainer(id)
        }
        // An empty listing, with -a covering stopped containers, shows the removal worked.
        assertEquals("", cmdLine("docker ps -aq --filter id=$id").trim())
    }

    @Test
    fun `an attached start gives the output and fails past its time limit`() {
        val quick = Docker.createContainer(baseService(name("a1")), command = "echo attached-output")
        val slow = Docker.createContainer(baseService(name("a2")), command = "sleep 30")
        try {
            assertTrue(Docker.startContainer(quick, 20.sec).contains("attached-output"))
            // A start that outlives its 2-second limit must throw rather than return partial
            // output.
            assertThrows<IllegalStateException> { Docker.startContainer(slow, 2.sec) }
        } finally {
            Docker.removeContainer(quick)
            Docker.removeContainer(slow)
        }
    }

    @Test
    fun `container output, files and commit`() {
        val id = Docker.createContainer(baseService(name("o")), command = "echo from-container; sleep 300")
        val image = Image("", name("committed"), "1")
        try {
            Docker.startContainer(id)
            // Output appears only after the process runs, so the check is repeated.
            assertTrue(eventually { Docker.getOutput(id).contains("from-container") })
            assertTrue(Snapshot().containers.first { it.id == id }.output.contains("from-container"))
            val sent = temp(file = true).apply { writeText("to and fro") }
            val back = temp(file = true)
            Docker.putToContainer(id, sent, "/tmp/in.txt")
            Docker.getFromContainer(id, back, "/tmp/in.txt")
            assertEquals("to and fro", back.readText())
            Docker.commitContainer(id, image)
            assertEquals("[${image.fullName}]", inspect(image.fullName, "{{.RepoTags}}"))
        } finally {
            Docker.removeContainer(id)
            // Cleanup failures are ignored here so they cannot hide the test's own failure.
            mute { Docker.removeImage(image.fullName) }
        }
        // After removal the output call returns the engine's error text instead of throwing.
        assertTrue(Docker.getOutput(id).contains("No such container"))
    }

    @Test
    fun `images are built, tagged, removed and cleaned up`() {
        val dir = temp()
        File(dir, "Dockerfile").apply { deleteOnExit() }.writeText("FROM kbase:latest\nRUN echo built > /built.txt\n")
        val built = "${name("img")}:1"
        val tagged = Image("", name("img2"), "2")
        Docker.buildImage(File(dir, "Dockerfile"), built, "k.test=built")
        assertEquals("built", inspect(built, "{{index .Config.Labels \"k.test\"}}"))
        Docker.tag(built.image, tagged)
        // A tag points at the same image, so both names share one Id.
        assertEquals(inspect(built, "{{.Id}}"), inspect(tagged.fullName, "{{.Id}}"))
        Docker.removeImage(built)
        Docker.removeImage(tagged.fullName)
        assertThrows<IllegalStateException> { inspect(tagged.fullName, "{{.Id}}") }
        // The cleanup result is expected to include Docker's prune summary, and the base image
        // must survive it.
        assertTrue(Docker.cleanUp().contains("Total reclaimed space"))
        assertTrue(inspect("kbase:latest", "{{.RepoTags}}").contains("kbase:latest"))
    }

    @Test
    fun `images go to the registry and come back, newest version first`() {
        val repository = name("reg")
        assertTrue(Docker.login(registry).contains("Login Succeeded"))
        // The three versions are pushed out of order so that the sort below is tested, and each
        // local copy is removed after its push.
        listOf("1.0", "1.10", "1.9").forEach { version ->
            val image = Image(registry.url, repository, version)
            Docker.tag("kbase:latest".image, image)
            Docker.push(image.fullName)
            Docker.removeImage(image.fullName)
        }
        assertTrue(repository in Docker.images(registry))
        // Newest first by part-by-part comparison: 1.10 comes before 1.9.
        assertEquals(listOf("1.10", "1.9", "1.0"), Docker.imageVersions(registry, repository))
        try {
            Docker.pullImage("${registry.url}/$repository:1.9")
            // All three versions were tagged from kbase:latest, so the pulled 1.9 is the same
            // image and its tag shows up on the base.
            assertTrue(inspect("kbase:latest", "{{.RepoTags}}").contains("${registry.url}/$repository:1.9"))
        } finally {
            mute { Docker.removeImage("${registry.url}/$repository:1.9") }
        }
    }

    @Test
    fun `the registry refuses a wrong login`() {
        val wrong = DockerRegistry(registry.url, registry.login, "wrong")
        // A wrong password must make both the login and the repository listing throw.
        assertThrows<IllegalStateException> { Docker.login(wrong) }
        assertThrows<IllegalStateException> { Docker.images(wrong) }
    }

    @Test
    fun `networks are created, removed and cleaned up`() {
        val network = Network(name("net"), attachable = true, scope = "swarm", driver = "overlay",
            subnet = "10.97.0.0/24", gateway = "10.97.0.1", options = mapOf("k.opt" to "1"))
        Docker.createNetwork(network, mapOf("k.test" to "net"))
        try {
            // The labels passed to createNetwork appear alongside the subnet, gateway and option
            // set on the Network itself.
            assertEquals("true swarm overlay map[k.test:net] 10.97.0.0/24 10.97.0.1 1", inspect(network.name,
                "{{.Attachable}} {{.Scope}} {{.Driver}} {{.Labels}} {{range .IPAM.Config}}{{.Subnet}} {{.Gateway}}{{end}} {{index .Options \"k.opt\"}}"))
        } finally {
            Docker.removeNetwork(network.name)
        }
        assertThrows<IllegalStateException> { inspect(network.name, "{{.Id}}") }
        Docker.createNetwork(Network(name("unused")), emptyMap())
        // The network has no containers attached, so the cleanup is expected to remove it.
        Docker.cleanUpNetworks()
        assertThrows<IllegalStateException> { inspect(name("unused"), "{{.Id}}") }
    }

    @Test
    fun `a secret keeps an equal or newer generation and gives way to a newer one`() {
        val secret = name("secret")
        val generation = { inspect(secret, "{{index .Spec.Labels \"k.lib.service.generation\"}}") }
        try {
            Docker.createSecret(secret, "first", 2)
            assertEquals("2", generation())
            // An older or equal generation leaves the secret as it is, and createSecret returns an
            // empty string.
            assertEquals("", Docker.createSecret(secret, "older", 1))
            assertEquals("", Docker.createSecret(secret, "same", 2))
            assertEquals("2", generation())
            // A higher generation replaces the secret, and its label moves to 3.
            Docker.createSecret(secret, "newer", 3)
            assertEquals("3", generation())
        } finally {
            Docker.removeSecret(secret)
        }
        assertThrows<IllegalStateException> { generation() }
    }

    @Test
    fun `listing lines are split at the divider`() {
        val network = name("list")
        Docker.createNetwork(Network(network), emptyMap())
        try {
            // Each listing line splits at divider into its fields. A network created with no
            // driver is listed with bridge.
            assertTrue(listOf(network, "bridge") in Docker.enumItems("network ls --format '{{.Name}}$divider{{.Driver}}'"))
        } finally {
            Docker.removeNetwork(network)
        }
    }
}
