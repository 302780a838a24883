/*
 * Runs docker inspect for a batch of image ids and turns its JSON output into a parallel stream of
 * ImageParams. The text is trimmed to the array, parsed into a JsonNode tree, and an anonymous
 * DeSerializer subclass answers the deserializer's generic lookups against that tree.
 */
package k.docker

import java.util.stream.Stream

import k.common.cmdLine
import k.common.sec
import k.docker.models.ImageParams
import k.serializing.DeSerializer
import k.serializing.json.JsonArray
import k.serializing.json.JsonContainer
import k.serializing.json.JsonNode
import k.serializing.json.JsonObject
import k.serializing.json.JsonProperty

/**
 * The object is the function itself through delegation to this lambda; all ids of a chunk go into
 * one space-joined command.
 */
object ImagesInspector : (List<String>) -> Stream<out ImageParams> by ({ chunk ->
    val idList = chunk.joinToString(" ")
    // Output is cut after the closing "}]" of the JSON array
    val deSerializeSource = "docker inspect $idList --format json".cmdLine(null, 10.sec, true)
        .substringBeforeLast("}]") + "}]"

    object : DeSerializer<JsonNode>(deSerializeSource) {
        /**
         * Both lookups cast to JsonObject, so an array or property here throws ClassCastException,
         * while an absent member gives null.
         */
        override fun getObj(obj: JsonNode, name: String): JsonContainer? =
            (obj as JsonObject)[name] as? JsonContainer

        override fun getValue(obj: JsonNode, path: String): String? =
            ((obj as JsonObject)[path] as? JsonProperty)?.value

        override fun getValue(item: Any): String = when (item) {
            is JsonProperty -> item.value
            is JsonNode -> item.name
            else -> error("Unexpected item type ${item::class.java}")
        }

        /**
         * Array items are built with a null name, object items with the object's own name; a
         * property whose text is null means a JSON null and gives a null list.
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
         * Entries are keyed by each item's key; with a duplicate key the later value wins.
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
        // The parsed tree is built here rather than reused from the constructor argument.
        deSerialize<List<ImageParams>>(JsonNode.parse(deSerializeSource)).parallelStream()
    }

})
