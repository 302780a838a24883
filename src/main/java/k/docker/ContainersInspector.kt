/*
 * Inspects a batch of containers with docker and builds the JSON array into a typed
 * List<ContainerParams> through ContainersDeSerializer. The list is handed out as a parallel
 * stream, so consumers may process containers concurrently.
 */
package k.docker

import java.lang.reflect.ParameterizedType
import java.util.stream.Stream
import k.common.cast
import k.common.cmdLine
import k.common.sec
import k.docker.models.ContainerParams
import k.serializing.json.JsonNode
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

// Taking a chunk (List) of container IDs
object ContainersInspector : (List<String>) -> Stream<out ContainerParams> {

    override fun invoke(chunk: List<String>) : Stream<out ContainerParams> {
        val containerIds = chunk.joinToString(separator = " ")

        // Trailing text after the last "}]" is cut off and "}]" restored before parsing.
        val jsonOutput = cmdLine("docker inspect $containerIds --format json", timeOut = 10.sec, withRetryIfTimedOut = true)
                .substringBeforeLast("}]") + "}]"

        val source = ContainersDeSerializer(jsonOutput)
        val json = JsonNode.parse(jsonOutput)

        // The javaType of List<ContainerParams> is a ParameterizedType, so resultType becomes its
        // raw List class, which the Class cast below needs.
        val type = typeOf<List<ContainerParams>>().javaType
        val resultType = if (type is ParameterizedType) type.rawType else type

        // Failures are wrapped in an Exception naming the requested type and the original error.
        val containers : List<ContainerParams> = try {
            source.buildValue("" , type , resultType as Class<*>, "" , json , null, ContainersSourceProvider(source) , PassThroughFunction).cast()
        } catch (e: Throwable){ throw Exception("Failed to deserialize $resultType\n$e") }

        return containers.parallelStream()
    }
}
