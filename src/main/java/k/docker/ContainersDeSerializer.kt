/*
 * Maps the DeSerializer lookups onto a parsed JsonNode tree. Objects are searched by name,
 * property nodes give raw string values, and arrays or objects become lists and maps whose items
 * come from a caller-supplied builder. Named lookups that find the wrong kind of child return
 * null, while unexpected node kinds throw IllegalStateException.
 */
package k.docker

import k.serializing.DeSerializer
import k.serializing.json.JsonArray
import k.serializing.json.JsonContainer
import k.serializing.json.JsonNode
import k.serializing.json.JsonObject
import k.serializing.json.JsonProperty

class ContainersDeSerializer(source: String): DeSerializer<JsonNode>(source) {

    /**
     * The node must be a JsonObject or the cast throws ClassCastException; a child that is a plain
     * property yields null.
     */
    override fun getObj(obj: JsonNode, name: String)  =
            (obj as JsonObject).get(name) as? JsonContainer

    override fun getValue(obj: JsonNode, path: String) =
            ((obj as JsonObject).get(path) as? JsonProperty)?.value

    // Returns the value of a property node, or the name of any other node
    override fun getValue(item: Any) =
            when (item){
                is JsonProperty -> item.value
                is JsonNode -> item.name
                else -> throw IllegalStateException("Unexpected item type ${item::class.java}")
            }


    /**
     * Array items get a null name and object items the object's own name; a property holding the
     * text "null" gives a null list instead of an error.
     */
    override fun getList(container: JsonNode, itemBuilder: (name: String?, obj: Any) -> Any?): List<Any?>? {
        return when (container) {
            is JsonArray -> container.items.map { itemBuilder(null, it) }
            is JsonObject -> container.items.map { itemBuilder(container.name, it) }
            is JsonProperty -> if (container.value == "null") null else throw IllegalStateException("List cannot be extracted from ${container.javaClass}")
            else -> throw IllegalStateException("List extraction: Unexpected item type ${container.javaClass}")
        }
    }

    /**
     * With duplicate keys the last item's value wins, since associate overwrites earlier pairs.
     */
    override fun getMap(container: JsonNode, itemBuilder: (item: Any) -> Any?): Map<String, Any?>? {

        return when (container) {
                is JsonContainer -> container.items.associate { Pair(it.key , itemBuilder(it)) }
                is JsonProperty -> if (container.value == "null") null else throw IllegalStateException("Map cannot be extracted from ${container.javaClass}")
                else -> throw IllegalStateException("Map extraction: Unexpected item type ${container.javaClass}")
            }
        }
    }
