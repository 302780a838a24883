/*
 * Inspects one batch of service IDs with a single docker inspect call and deserializes the JSON
 * array into ServiceParams, returned as a parallel stream. Snapshot calls it with chunks of at
 * most maxCmdParams IDs.
 */
package k.docker

import java.lang.reflect.ParameterizedType
import java.util.stream.Stream

import k.common.cast
import k.common.cmdLine
import k.common.sec
import k.docker.models.ServiceParams
import k.serializing.json.JsonNode

import kotlin.reflect.javaType
import kotlin.reflect.typeOf

internal object ServiceParamsLoader:(List<String>)->Stream<ServiceParams>{
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(chunk: List<String>): Stream<ServiceParams> {

        // build source
        val idList = chunk.joinToString(" ")
        // Anything after the last "}]" is dropped and the pair is re-added, so "[{...}]\nextra"
        // becomes "[{...}]". Output with no "}]" keeps all its text and gets "}]" appended.
        val source = cmdLine("docker inspect $idList --format json", null, 10.sec, true)
            .substringBeforeLast("}]") + "}]"

        // build deserializer
        val deSerializer = ServiceListDeSerializer(source)

        // load inspect json
        val obj = JsonNode.parse(source)

        // raw class of the target type
        val type = typeOf<List<ServiceParams>>().javaType
        // For List<ServiceParams> the Java type is parameterized, so clazz becomes its raw
        // java.util.List class.
        val clazz = (if (type is ParameterizedType) type.rawType else type) as Class<*>
        return try {
            // Any failure, even an Error, is rethrown as a plain Exception whose message holds the
            // target class and the original throwable's text.
            deSerializer.buildValue("", type, clazz, "", obj, null, { deSerializer.source }) { _, _, _ -> null }
                .cast<List<ServiceParams>>()
        }catch (e:Throwable){
            throw Exception("Failed to deserialize $clazz\n$e")
        }.parallelStream()

    }
}
