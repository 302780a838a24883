/*
 * Adapts parsed JSON trees to the DeSerializer base class. It reads named children and scalar
 * values from JsonObject nodes. Arrays and objects become lists or maps by calling the supplied
 * builder once per item. A JsonProperty whose value is the literal "null" yields a null list or
 * map.
 */
package k.docker

import k.serializing.DeSerializer
import k.serializing.json.JsonArray
import k.serializing.json.JsonContainer
import k.serializing.json.JsonNode
import k.serializing.json.JsonObject
import k.serializing.json.JsonProperty

class ServiceListDeSerializer(source:String): DeSerializer<JsonNode>(source) {
    /**
     * Assumes obj is a JsonObject, so any other node makes the cast throw; a child that is missing
     * or is not a container gives null.
     */
    override fun getObj(obj: JsonNode, name: String): JsonContainer? {
        return (obj as JsonObject)[name] as? JsonContainer
    }

    override fun getValue(obj: JsonNode, path: String): String? {
        return ((obj as JsonObject)[path] as? JsonProperty)?.value
    }

    /**
     * A property yields its value and any other node yields its name; non-node items fail with
     * IllegalStateException.
     */
    override fun getValue(item: Any): String? {
        return when (item) {
            is JsonProperty -> item.value
            is JsonNode -> item.name
            else -> error("Unexpected item type ${item::class.java}")
        }
    }

    override fun getList(container: JsonNode, itemBuilder: (String?, Any) -> Any?): List<Any?>? {

        // Array items reach the builder with a null name, while object entries get the object's
        // own name as their first argument.
        return when(container) {
            is JsonArray -> {
                container.items.map { itemBuilder(null, it) }
            }

            is JsonObject -> {
                container.items.map { itemBuilder(container.name, it) }
            }

            is JsonProperty -> {
                // A scalar is accepted only when it is the literal "null", which maps to a null
                // list; any other scalar throws.
                when (container.value) {
                    "null" -> null
                    else -> throw IllegalStateException("List cannot be extracted from ${container::class.java}")
                }
            }

            else -> error("List extraction: Unexpected item type ${container::class.java}")
        }
    }

    override fun getMap(container: JsonNode, itemBuilder: (Any) -> Any?): Map<String, Any?>? {
        return when(container) {
            is JsonContainer -> {
                // Keys come from each item's key, and if two items share a key the later one wins,
                // because associate keeps the last.
                container.items.associate { it.key to itemBuilder(it) }
            }

            is JsonProperty -> {
                when (container.value) {
                    "null" -> null
                    else -> throw IllegalStateException("Map cannot be extracted from ${container::class.java}")
                }
            }

            else -> error("Map extraction: Unexpected item type ${container::class.java}")
        }
    }
}
