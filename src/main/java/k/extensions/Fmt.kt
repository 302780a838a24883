package k.extensions

import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * The object as script text: one `name = value` line for each constructor property, nested
 * objects indented; texts quoted, lists in [], maps and objects without properties in {}.
 */
val Any?.fmt: String get() = fmt("")

private fun Any?.fmt(indent: String): String = when (this) {
    null -> "null"
    is String -> "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    is Number, is Boolean, is Enum<*> -> toString()
    is Iterable<*> -> joinToString(", ", "[", "]") { it.fmt(indent) }
    is Map<*, *> -> entries.joinToString(", ", "{", "}") { "${it.key.fmt(indent)}: ${it.value.fmt(indent)}" }
    else -> this::class.primaryConstructor?.parameters.orEmpty()
        .mapNotNull { p -> this::class.memberProperties.firstOrNull { it.name == p.name } }
        .joinToString("") { "\n$indent  ${it.name} = ${it.getter.call(this).fmt("$indent  ")}" }
        .let { if (it.isEmpty()) "{}" else "${this::class.simpleName} {$it\n$indent}" }
}
