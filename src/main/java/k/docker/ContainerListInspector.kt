/*
 * Runs docker inspect on a batch of container IDs, parses the JSON output and builds it into an
 * untyped list with InspectDeSerializer. The same output string feeds both the deserializer and
 * the parsed tree, and the list is returned as a parallel stream.
 */
package k.docker

import java.lang.reflect.ParameterizedType
import java.util.stream.Stream
import k.common.cast
import k.common.cmdLine
import k.common.sec
import k.serializing.json.JsonNode
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

// Taking a chunk (List) of container IDs
object ContainerListInspector : (List<String>) -> Stream<out Any?> {

    override fun invoke(chunk: List<String>) : Stream<out Any?> {
        val containerIds = chunk.joinToString(separator = " ")

        // Text after the last "}]" is dropped and "}]" put back, so "[{...}]\n" becomes "[{...}]";
        // if no "}]" appears, the whole output is kept and "}]" appended.
        val jsonOutput = cmdLine("docker inspect $containerIds --format json", timeOut = 10.sec, withRetryIfTimedOut = true)
                .substringBeforeLast("}]") + "}]"

        val source = InspectDeSerializer(jsonOutput)
        val json = JsonNode.parse(jsonOutput)

        val type = typeOf<List<Any?>>().javaType
        val resultType = if (type is ParameterizedType) type.rawType else type

        // Any failure is rethrown as a plain Exception whose message names the requested type and
        // the original error.
        val containers : List<Any?> = try {
                source.buildValue("" , type , resultType as Class<*>, "" , json , null, InspectSourceProvider(source) , PassThroughFunction).cast()
        } catch (e: Throwable){ throw Exception("Failed to deserialize $resultType\n$e") }

        return containers.parallelStream()
    }
}
