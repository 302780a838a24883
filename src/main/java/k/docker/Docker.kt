/*
 * Wraps the Docker command-line client, plus curl calls to the local Docker socket and to
 * registries. Each method builds one command string and passes it to cmdLine, returning the
 * command's text output or a value parsed from it. Service definitions go through
 * compatible(version) before flags are built, so flags depend on the daemon version, which is read
 * once, lazily. createStack and createSecret write their payload to a temporary file before the
 * command runs. The String extensions and enumItems turn docker text output into ids, rows, dates
 * and InstanceStatus values.
 */
package k.docker

import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

import k.common.*
import k.docker.models.*
import k.serializing.deSerialize

/**
 * Changing this separator breaks any stored or shared text already built with the old one.
 */
const val divider = "~@~"

object Docker {

    /**
     * Computed on first access only, then reused. On Windows it is fixed at "0.0.0" without asking
     * the daemon. Elsewhere the regex captures the "Version" field of the socket's /version JSON,
     * giving "0.0" when nothing matches and "0" when the muted block yields null.
     */
    val version: String by lazy {
        if (isWindows()) "0.0.0"
        else
            mute {
                tryProc(30.sec) {
                    """Version":\s*"(.*?)"""".toRegex()
                        .find(
                            cmdLine("curl --unix-socket /var/run/docker.sock http://localhost/version 2>/dev/null")
                        )?.groups?.lastOrNull()?.value ?: "0.0"
                }
            } ?: "0"
    }


    /**
     * Keeps the last non-blank trimmed line of command output. For example, "Pulling...\nabc123\n"
     * gives "abc123", and blank output gives "".
     */
    val String.id get() = lines().map { it.trim() }.lastOrNull { it.isNotEmpty() } ?: ""

    /**
     * The run flag chooses between docker run and docker create. A non-empty command swaps the
     * entrypoint for sh and passes the command through -c. Environment values are single-quoted
     * (mask = true), and extra labels follow the fixed ones. The result is reduced to its last
     * non-blank line by id.
     */
    fun createContainer(
                        service: Service,
                        labels: Map<String, String>? = null,
                        command: String = "",
                        mode: ContainerRunMode = ContainerRunMode.Default,
                        run: Boolean = false): String =
        cmdLine(
            "docker ${if (run) "run " else "create "} ${mode.cmd} " +
                    accept(command,
                        " --entrypoint sh "
                    ) +                          // override command
                    " --name ${service.name} " +
                    service.mounts.toList().joinToString(
                        "",
                        transform = { " --mount type=bind,source=${it.first},target=${it.second} " }) +
                    makeMapStr(service.ports, "-p", ":") +
                    makeMapStr(service.environment, "-e", "=", true) +
                    makeMapStr(service.fixedLabels, "-l", "=") +
                    makeMapStr(service.sysCtl, "--sysctl", "=") +
                    (labels?.let { makeMapStr(labels, "-l", "=") } ?: "") + " " +
                    service.fullImageName +
                    accept(command,
                        " -c \"" + command + "\""
                    )                            // arguments to be passed to entrypoint
        ).id

    /**
     * The --attach flag is tied to timeOut. The same value bounds how long cmdLine waits, and one
     * minute is used when it is null.
     */
    fun startContainer(id: String, timeOut: Duration? = null) =
        cmdLine("docker start ${accept(timeOut, "--attach")} $id", timeOut = timeOut ?: 1.min)

    /**
     * Spaces are stripped from period.str so the until filter gets a single token. With -a, unused
     * images older than the period are removed too, not only dangling ones.
     */
    fun cleanUp(period: Duration = 1.w) =
        cmdLine("docker system prune -a -f --filter until=" + period.str.minus(" "))

    /**
     * A blank login skips the command and returns "".
     */
    fun login(registry: DockerRegistry) =
        if (registry.login.isNotBlank())
            cmdLine(
                "docker login ${registry.url} " +
                        "-u ${registry.login} " +
                        "-p ${registry.password}"
            )
        else ""


    /**
     * Runs in workDir with "./" as build context, so the Dockerfile path is made relative to
     * workDir. File.relativeTo throws IllegalArgumentException when the two paths share no common
     * root. The label flag is added only through the and operator with label.
     */
    fun buildImage(dockerFile: File,
                   tag: String,
                   label: String? = null,
                   workDir: File = dockerFile.parentFile): String =
        cmdLine(
            "docker build ./ " +
                    "-f ${dockerFile.canonicalFile.relativeTo(workDir)} " +
                    ("--label " and label) +
                    " -t $tag", directory = workDir
        )

    fun removeImage(id: String) =
        cmdLine("docker rmi $id --force")

    /**
     * Both images are rendered through their string form.
     */
    fun tag(source: Image, target: Image) =
        cmdLine("docker tag $source $target")

    /**
     * Pushes and pulls get longer timeouts, 5 and 15 minutes, since they move image layers over
     * the network.
     */
    fun push(tag: String) = cmdLine("docker push $tag", timeOut = 5.min)

    fun pullImage(fullImageName: String) =
        cmdLine("docker pull $fullImageName", timeOut = 15.min)

    fun removeContainer(id: String) =
        cmdLine("docker rm $id --force")

    fun stopContainer(id: String) =
        cmdLine("docker stop $id")

    /**
     * The container is addressed by its current service name, not by an id.
     */
    fun renameContainer(actual: ContainerInstance, newName: String) =
        cmdLine("docker rename ${actual.service.name} $newName")


    /**
     * The host path is canonicalized before docker cp copies host to container; getFromContainer
     * copies the other way.
     */
    fun putToContainer(id: String,
                       hostFile: File,
                       containerPath: String) =
        cmdLine("docker cp ${hostFile.canonicalPath} $id:$containerPath")

    fun getFromContainer(id: String,
                         hostFile: File,
                         containerPath: String) =
        cmdLine("docker cp $id:$containerPath ${hostFile.canonicalPath}")

    fun commitContainer(id: String,
                        image: Image) =
        cmdLine("docker commit $id ${image.fullName}")

    fun restartContainer(id: String) =
        cmdLine("docker restart $id")


    /**
     * Log reads use a short 5-second timeout and ignoreError, so failures go to cmdLine's error
     * handling rather than the usual path.
     */
    fun getOutput(id: String) = cmdLine(
        "docker logs $id", timeOut = 5.sec, ignoreError = true
    )

    fun getServiceOutput(id: String) = cmdLine(
        "docker service logs $id", timeOut = 5.sec, ignoreError = true
    )

    /**
     * Each non-blank output line is split on divider, and every field is trimmed of quotes and
     * spaces. For example, the row "abc~@~web" gives ["abc", "web"].
     */
    fun enumItems(cmd: String) =
        cmdLine(
            "docker $cmd", timeOut = 5.sec
        ).lines().map { it.trim() }.filter { it.isNotEmpty() }.map { it.split(divider).map { it.trim('"', ' ') } }

    /**
     * Splits at the first divider and strips quotes from both sides. When the divider is missing,
     * substringBefore and substringAfter both return the whole string, so "abc" gives ("abc",
     * "abc").
     */
    private fun String.deQuotedPairBy(divider: String): Pair<String, String> =
        substringBefore(divider).trim('"', '\'') to substringAfter(divider).trim('"', '\'')

    /**
     * Comma- or newline-separated key=value text becomes a map. For example, "a=1, 'b'=\"2\""
     * gives {a=1, b=2}, and toMap keeps the last value for a repeated key.
     */
    private fun String.getExtractParams(): Map<String, String> =
        this.split(",", "\n").asSequence().map { it.trim() }.filter { !it.isBlank() }
            .map { it.deQuotedPairBy("=") }.toMap()

    /**
     * Each entry becomes " prefix key<divider>value ". For example, ports {8080: 80} with "-p" and
     * ":" give " -p 8080:80 ". With mask the raw value is wrapped in single quotes instead of
     * being rendered through str.
     */
    private fun <K, V> makeMapStr(map: Map<K, V>, prefix: String, divider: String, mask: Boolean = false) =
        map.toList().joinToString("") { " $prefix ${it.first}$divider${if (mask) "'" + it.second + "'" else it.second.str} " }

    /**
     * An empty suffix gives --mount for create, and "-add" gives --mount-add for update.
     */
    private fun <K, V> makeMountStr(map: Map<K, V>, suffix: String) =
        map.toList().joinToString("") { " --mount$suffix ${"type=bind,source=${it.first},target=${it.second}"} " }

    /**
     * Mounts are removed by their target path, which is the map value.
     */
    private fun <K, V> makeMountRmStr(map: Map<K, V>) =
        map.toList().joinToString("") { " --mount-rm ${it.second} " }

    private fun makeListStr(list: List<String>, suffix: String) = list.joinToString("") { " $suffix ${it} " }

    /**
     * A delay of "", "0" or "0s" sets parallelism 0, which in Docker means all tasks update at
     * once. Any other delay updates one task at a time with that delay.
     */
    private fun getUpdateParamStr(service: Service) =
        if (service.updateDelay in listOf("", "0", "0s")) " --update-parallelism 0 --update-delay 0s " else " --update-parallelism 1 --update-delay ${service.updateDelay} "

    /**
     * --with-registry-auth sends the client's registry credentials to the swarm agents so they can
     * pull private images. Args are appended after the image name.
     */
    fun createService(service: Service): String {
        val serv = service.compatible(version)
        return cmdLine(
            "docker service create " +
                    " --with-registry-auth" +
                    " --name ${serv.name} " +
                    " --replicas ${serv.scale} " +
                    makeMountStr(serv.mounts, "") +
                    makeMapStr(serv.ports, "-p", ":") +
                    makeMapStr(serv.environment, "--env", "=", true) +
                    makeMapStr(serv.fixedLabels, "-l", "=") +
                    makeListStr(serv.secrets, "--secret") +
                    serv.logging.asParams +
                    serv.healthCheck.asParams +
                    makeMapStr(serv.sysCtl, "--sysctl", "=") +

                    makeListStr(serv.networks, "--network") +
                    getUpdateParamStr(serv) +
                    " " + serv.fullImageName +
                    serv.args.joinToString(prefix = " ", separator = " ")
        )
    }

    /**
     * Entries from diff(actual, target) become --<action>-rm flags. Only "publish" removals carry
     * key<divider>value, while the others carry just the key. The result of target - actual then
     * becomes --<action>-add flags.
     */
    private fun <K, V> update(actual: Map<K, V>, target: Map<K, V>, action: String, divider: String, mask: Boolean = false) =
        diff(actual, target).entries.joinToString("") { " --$action-rm ${if (action == "publish") "${it.key}$divider${it.value}" else it.key} " } +
                makeMapStr(target - actual, "--$action-add", divider, mask)

    /**
     * Both the running and the desired definitions are adapted to the daemon version before
     * comparison. Networks and secrets are diffed as list subtraction in both directions. The
     * timeout is the service's estimatedMaintenanceDuration.
     */
    fun updateService(instance: ServiceInstance, service: Service): String {
        val actual = instance.service.compatible(version)
        val serv = service.compatible(version)
        // The --image flag is emitted only when the adapted full image names differ.
        val img = accept((actual.fullImageName != serv.fullImageName),
            " --image ${service.fullImageName}")

        // A mount is removed when its target no longer appears among the new targets. Every new
        // mount is then re-added through --mount-add.
        val removedMounts = actual.mounts.filter { it.value !in serv.mounts.values }
        return cmdLine(
            "docker service update " + img +
                    makeMountRmStr(removedMounts) +
                    makeMountStr(serv.mounts, "-add") +
                    makeListStr(actual.networks - serv.networks, "--network-rm") +
                    makeListStr(serv.networks - actual.networks, "--network-add") +
                    makeListStr(actual.secrets - serv.secrets, "--secret-rm") +
                    makeListStr(serv.secrets - actual.secrets, "--secret-add") +
                    serv.logging.asParams +
                    serv.healthCheck.asParams +
                    update(actual.ports, serv.ports, "publish", ":") +
                    update(actual.sysCtl, serv.sysCtl, "sysctl", "=") +
                    update(actual.environment, serv.environment, "env", "=", true) +
                    update(actual.fixedLabels, serv.fixedLabels, "label", "=") +
                    getUpdateParamStr(serv) +
                    (" --args=\"" and serv.args.joinToString(" ") { it.replace("\"", "\\\"") }).merge("\" ") +
                    " --replicas ${serv.scale} " +
                    " " + serv.name,
            timeOut = serv.estimatedMaintenanceDuration
        )
    }

    /**
     * Removal and scaling use a 10-second timeout.
     */
    fun removeService(id: String) = cmdLine("docker service rm $id", timeOut = 10.sec)

    fun scaleService(id: String, count: Int) =
        cmdLine("docker service scale $id=$count", timeOut = 10.sec)

    /**
     * --force makes Docker redeploy the tasks even when the specification is unchanged.
     */
    fun restartService(id: String) =
        cmdLine("docker service update --force $id")


    /**
     * Produces a YAML block: a four-space-indented heading with "- key=value" items under it,
     * combined through the and operator and n.
     */
    private fun makeParamList(prefix: String, list: Map<String, String>) =
        "    " + prefix + ":\n" and list.entries.joinToString("\n") { "      - ${it.key}=${it.value}" }.n
    private fun makeList(prefix: String, list: List<String>) =
        "    " + prefix + ":\n" and list.joinToString("\n") { "      - ${it}" }.n

    /**
     * A compose file in version 3.9 format describes one service and is deployed into the stack
     * named by serv.stack. Its networks are declared external, so the stack uses existing networks
     * rather than creating them.
     */
    fun createStack(service: Service): String {
        val serv = service.compatible(version)
        // Holds the deploy output, which is assigned inside the useTmpFile block.
        var res = ""
        useTmpFile { file ->
            val command = "" +
                    "version: '3.9'\n" +
                    "services:\n" +
                    "  ${serv.name}:\n" +
                    "    image: ${serv.fullImageName}\n" +
                    "    deploy:\n" +
                    "      replicas: ${serv.scale}\n" +
                    makeParamList("labels", serv.fixedLabels) +
                    makeList("volumes", serv.mounts.map { "${it.key}:${it.value}" }) +
                    makeParamList("environment", serv.environment) +
                    makeParamList("sysctls", serv.sysCtl) +
                    makeList("networks", serv.networks) +
                    accept(serv.networks.isNotEmpty(),
                        "networks:\n" + serv.networks.joinToString("\n") { "  $it:\n    external: true\n" }
                    )
            // The file has to be written before docker stack deploy reads it.
            file.writeText(command)

            res = cmdLine("docker stack deploy --compose-file=$file ${serv.stack}")
        }
        return res
    }

    /**
     * Each optional flag comes from the and operator with its property. Attachable is added only
     * when network.attachable is true.
     */
    fun createNetwork(network: Network, labels: Map<String, String>) =
        cmdLine(
            "docker network create" +
                    accept(network.attachable, " --attachable") +
                    (" --gateway=" and network.gateway) +
                    (" --subnet=" and network.subnet) +
                    (" --scope=" and network.scope) +
                    (" --driver=" and network.driver) +

                    makeMapStr(labels, "--label", "=") +
                    makeMapStr(network.options, "--opt", "=") +

                    " ${network.name}", timeOut = 10.sec
        )

    fun cleanUpNetworks() =
        cmdLine("docker network prune --force")

    fun removeNetwork(id: String) =
        cmdLine("docker network rm $id")

    fun removeStack(id: String) =
        cmdLine("docker stack rm $id", timeOut = 10.sec)

    /**
     * The generation label of an existing secret is read from docker secret inspect. A match gives
     * its number, a secret without the label gives Long.MAX_VALUE, and a null result from the
     * muted block gives -1.
     */
    fun createSecret(name: String, content: String, generation: Long): String {
        val actual = mute {
            """"k.lib.service.generation":\s*"(.*?)"""".toRegex()
                .find(cmdLine("docker secret inspect $name"))?.groups?.get(1)?.value?.long ?: Long.MAX_VALUE
        } ?: -1


        // The secret is kept when its stored generation is not older. For example, stored 5 and
        // requested 5 returns "", while stored 3 and requested 5 replaces it. A secret without the
        // label is never replaced.
        if (actual >= generation) {
            return ""
        }

        // Docker secrets cannot be modified in place, so an existing one is removed before it is
        // recreated.
        if (actual >= 0)
            cmdLine("docker secret rm $name")


        val res = useTmpFile { contentFile ->
            contentFile.writeText(content)
            // The label records the generation so the next call can compare against it.
            cmdLine("docker secret create --label k.lib.service.generation=$generation $name $contentFile")
        }
        println(res)
        return res
    }

    fun removeSecret(name: String) =
        cmdLine("docker secret rm $name")

    /**
     * curl -sSf stays quiet but reports errors and fails on HTTP error statuses. Basic auth is
     * added only when a login is set. The transformer turns the response body into a list.
     */
    private fun dockerCall(registry: DockerRegistry, path: String, transformer: (String) -> List<String>): List<String> {
        return transformer(cmdLine("curl -sSf " + accept(registry.login.isNotBlank(), "-u '${registry.login}:${registry.password}' ") +
                "${registry.url}/$path", timeOut = 30.sec))
    }

    /**
     * The registry's v2 catalog endpoint lists its repositories.
     */
    fun images(registry: DockerRegistry) = dockerCall(registry, "v2/_catalog") {
        it.deSerialize<ImagesDesc>().repositories
    }

    fun imageVersions(registry: DockerRegistry, image: String) =
        dockerCall(registry, "v2/${image.low}/tags/list") {
            // Tags are ordered by compareVersions, which puts higher versions first.
            it.deSerialize<ImageDesc>().tags.sortedWith { value1, value2 -> compareVersions(value1, value2) }
        }

    /**
     * Text after the first '-' is dropped, underscores are removed, and only as many parts as both
     * versions have are compared. The result is version2 minus version1 at the first differing
     * part. For example, "1.10.0-rc" against "1.9" gives 9 - 10 = -1. A part that is not numeric
     * counts as equal, and "1.2" against "1.2.5" gives 0.
     */
    fun compareVersions(version1: String, version2: String): Int {
        val ver1 = version1.substringBefore("-").split('.')
        val ver2 = version2.substringBefore("-").split('.')
        ver1.take(ver2.size).forEachIndexed { i, s ->
            val rc =
                mute { ver2[i].replace("_", "").int - s.replace("_", "").int } ?: 0
            if (rc != 0) return rc
        }
        return 0
    }

    /**
     * Runs code when the result is >= 0, meaning actualVersion is at least minVersion on the parts
     * compared, and otherwise returns o. For example, minimum "1.40" and actual "1.41" gives 41 -
     * 40 = 1, so code runs.
     */
    fun <T> apiCheck(actualVersion: String, minVersion: String, o: T, code: () -> T) =
        if (compareVersions(minVersion, actualVersion) >= 0) code() else o


    /**
     * Parses ISO-8601 text with an offset. Any other format throws DateTimeParseException.
     */
    val String.date get() = Date(OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli())
    /**
     * Only the first word of low is used. For example, "up 5 minutes" maps to Up, while any
     * unlisted word throws IllegalStateException through error.
     */
    val String.status
        get() = when (val value = this.low.substringBefore(" ")) {
            "restarting" -> InstanceStatus.Restarting
            "exited" -> InstanceStatus.Exited
            "failed" -> InstanceStatus.Exited
            "complete" -> InstanceStatus.Exited
            "removing" -> InstanceStatus.Exited
            "up" -> InstanceStatus.Up
            "dead" -> InstanceStatus.Exited
            "created" -> InstanceStatus.Created
            "running" -> InstanceStatus.Up
            "paused" -> InstanceStatus.Up
            "notexist" -> InstanceStatus.NotExist
            else -> error("Unknown status [$value]")
        }

}
