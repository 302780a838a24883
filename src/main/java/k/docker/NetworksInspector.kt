/*
 * Runs docker inspect for a chunk of network ids and deserializes the printed JSON array into a
 * parallel stream of NetworkParams. After trimming, the output is parsed to JsonNode, and an
 * anonymous DeSerializer maps objects, arrays and properties of that tree to the members, lists
 * and maps it asks for.
 */
package k.docker

import java.util.stream.Stream

import k.common.cmdLine
import k.common.sec
import k.docker.models.NetworkParams
import k.serializing.DeSerializer
import k.serializing.json.JsonArray
import k.serializing.json.JsonContainer
import k.serializing.json.JsonNode
import k.serializing.json.JsonObject
import k.serializing.json.JsonProperty

/**
 * Delegating the function type to this lambda makes the object callable; one command covers the
 * whole chunk.
 */
object NetworksInspector : (List<String>) -> Stream<out NetworkParams> by ({ chunk ->
    val idList = chunk.joinToString(" ")
    // Output is cut after the closing "}]" of the JSON array
    val deSerializeSource = "docker inspect $idList --format json".cmdLine(null, 10.sec, true)
        .substringBeforeLast("}]") + "}]"

    object : DeSerializer<JsonNode>(deSerializeSource) {
        /**
         * Casting to JsonObject makes this fail on arrays or plain properties; a missing key or a
         * non-container value returns null.
         */
        override fun getObj(obj: JsonNode, name: String): JsonContainer? =
            (obj as JsonObject)[name] as? JsonContainer

        override fun getValue(obj: JsonNode, path: String): String? =
            ((obj as JsonObject)[path] as? JsonProperty)?.value

        /**
         * Scalars give their text, any other node its name, so keys and values read through one
         * call.
         */
        override fun getValue(item: Any): String = when (item) {
            is JsonProperty -> item.value
            is JsonNode -> item.name
            else -> error("Unexpected item type ${item::class.java}")
        }

        /**
         * A property holding the literal text null is how a JSON null arrives, so it maps to a
         * null list; any other scalar is an error.
         */
        override fun getList(container: JsonNode, itemBuilder: (String?, Any) -> Any?): List<Any?>? = when (container) {
            is JsonArray -> container.items.map { itemBuilder(null, it) }
            is JsonObject -> container.items.map { itemBuilder(container.name, it) }
            is JsonProperty -> if (container.value == "null") {
                null
            } else {
                error("List cannot be extracted from ${container::class.java}")
            }
            else -> error("List extraction: Unexpected item type ${container::class.java}")
        }

        /**
         * Containers turn into maps keyed by item key, later duplicates replacing earlier ones.
         */
        override fun getMap(container: JsonNode, itemBuilder: (Any) -> Any?): Map<String, Any?>? = when (container) {
            is JsonContainer -> container.items.associate { it.key to itemBuilder(it) }
            is JsonProperty -> if (container.value == "null") {
                null
            } else {
                error("Map cannot be extracted from ${container::class.java}")
            }
            else -> error("Map extraction: Unexpected item type ${container::class.java}")
        }
    }.run {
        // The resulting list becomes a parallel stream, so callers may process networks on several
        // threads.
        deSerialize<List<NetworkParams>>(
            JsonNode.parse(deSerializeSource)).parallelStream()
    }
})
