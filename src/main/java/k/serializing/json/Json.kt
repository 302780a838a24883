/*
 * Parses JSON text into a tree of nodes that each remember their member name and the span of the
 * text they came from. JsonNode.parse runs one JsonParser over the whole text. The parser moves a
 * single cursor forward through the text, reading objects and arrays recursively into JsonObject
 * and JsonArray, and strings, numbers, booleans and null into JsonProperty. Any text left after
 * the root value other than whitespace is rejected, and every syntax error throws with the cursor
 * position.
 */
package k.serializing.json

/**
 * A node of a JSON text: [key] is its member name in the enclosing object ("" elsewhere), and
 * [name] its own JSON text.
 */
sealed class JsonNode(val key: String, private val source: String, private val start: Int, private val end: Int) {
    /**
     * The raw text of the node, quotes and nesting included. For `{"a": [1, 2]}`, the member a has
     * name `[1, 2]`.
     */
    val name: String get() = source.substring(start, end)

    companion object {
        // Calling end() after the root value makes `{} x` fail, while trailing whitespace is
        // accepted.
        fun parse(text: String): JsonNode = JsonParser(text).run { node("").also { end() } }
    }
}

/**
 * The children, in the order they appear in the source.
 */
sealed class JsonContainer(key: String, source: String, start: Int, end: Int, val items: List<JsonNode>) :
    JsonNode(key, source, start, end)

class JsonArray(key: String, source: String, start: Int, end: Int, items: List<JsonNode>) :
    JsonContainer(key, source, start, end, items)

class JsonObject(key: String, source: String, start: Int, end: Int, items: List<JsonNode>) :
    JsonContainer(key, source, start, end, items) {
    /**
     * With duplicate keys, the last one wins, so `{"a":1,"a":2}["a"]` gives 2.
     */
    operator fun get(name: String) = items.lastOrNull { it.key == name }
}

/** A string, number, boolean or null: [value] is its text, "null" for null. */
class JsonProperty(key: String, source: String, start: Int, end: Int, val value: String) :
    JsonNode(key, source, start, end)

private class JsonParser(val text: String) {
    /**
     * The cursor that every step reads from and advances; each method leaves it just past what it
     * consumed.
     */
    var at = 0

    fun node(key: String): JsonNode {
        val start = skip()
        // The first non-space character picks the kind of value. Numbers must match the scalar
        // pattern, so a leading '+' or a bare '.5' fails with "a value".
        return when (text.getOrNull(at)) {
            '{' -> items('}') { string().also { skip(); expect(':') }.let(::node) }
                .let { JsonObject(key, text, start, at, it) }
            '[' -> items(']') { node("") }.let { JsonArray(key, text, start, at, it) }
            '"' -> string().let { JsonProperty(key, text, start, at, it) }
            else -> scalar.matchAt(text, at)
                ?.let { at += it.value.length; JsonProperty(key, text, start, at, it.value) }
                ?: fail("a value")
        }
    }

    fun end() {
        if (skip() < text.length) fail("the end")
    }

    private fun items(close: Char, item: () -> JsonNode): List<JsonNode> {
        at++
        val items = mutableListOf<JsonNode>()
        // An empty container closes at once. Otherwise a trailing comma, as in `[1,]`, makes
        // item() meet ']' and fail.
        if (skip() < text.length && text[at] == close) return items.also { at++ }
        while (true) {
            items += item()
            skip()
            if (text.getOrNull(at) == close) return items.also { at++ }
            expect(',')
        }
    }

    private fun string(): String {
        expect('"')
        val out = StringBuilder()
        while (true) {
            // Running out of text inside a string fails instead of returning. Escapes other than
            // n, t, r, b, f and u put in the character itself, so `\"` gives `"` and `\/` gives
            // `/`.
            when (val c = text.getOrNull(at++) ?: fail("a closing quote")) {
                '"' -> return out.toString()
                '\\' -> when (val e = text.getOrNull(at++)) {
                    'n' -> out.append('\n')
                    't' -> out.append('\t')
                    'r' -> out.append('\r')
                    'b' -> out.append('\b')
                    'f' -> out.append('\u000c')
                    'u' -> out.append(text.substring(at, at + 4).toInt(16).toChar()).also { at += 4 }
                    else -> out.append(e ?: fail("an escape"))
                }
                else -> out.append(c)
            }
        }
    }

    private fun skip(): Int {
        while (at < text.length && text[at].isWhitespace()) at++
        return at
    }

    /**
     * Whitespace before the expected character is skipped first, so `"a" : 1` parses.
     */
    private fun expect(c: Char) {
        if (skip() >= text.length || text[at] != c) fail("'$c'")
        at++
    }

    private fun fail(what: String): Nothing = error("JSON: $what expected at $at")

    private companion object {
        // Only a prefix is matched at the cursor. Whatever follows the matched part is left for
        // the caller's comma or close check.
        val scalar = "-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null".toRegex()
    }
}
