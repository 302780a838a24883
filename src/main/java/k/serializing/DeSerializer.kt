package k.serializing

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import k.docker.InspectDeSerializer
import k.serializing.json.JsonNode

/**
 * Builds values of any type from a tree of nodes [T] read from [source]: strings, numbers,
 * booleans, enums, dates, lists, maps, and classes through their primary constructor, member by
 * member (the [Name] value where given). A missing or null member takes its [Optional] value, else
 * the parameter's default, else an empty value; a missing member without either fails.
 */
abstract class DeSerializer<T>(val source: String) {

    /** The object or array member [name] of [obj], or null. */
    abstract fun getObj(obj: T, name: String): T?

    /** The text of the scalar member [path] of [obj], or null. */
    abstract fun getValue(obj: T, path: String): String?

    /** The text of a list or map item. */
    abstract fun getValue(item: Any): String?

    abstract fun getList(container: T, itemBuilder: (String?, Any) -> Any?): List<Any?>?

    abstract fun getMap(container: T, itemBuilder: (Any) -> Any?): Map<String, Any?>?

    /**
     * Builds the value of member [name] of [obj], of [obj] itself when [name] is empty, or of
     * [item] when one is given (a list or map item). [hook] sees each built member value, with the
     * supplier of its fallback and whether it is mandatory; a null answer keeps the value.
     */
    fun buildValue(name: String,
                   type: Type,
                   clazz: Class<*>,
                   path: String,
                   obj: T,
                   item: Any?,
                   sourceProvider: () -> String,
                   hook: (value: Any?, defaultValue: () -> Any?, mandatory: Boolean) -> Any?): Any? =
        valueOf(name, type, clazz, path, obj, item, sourceProvider, hook, "")

    private fun valueOf(name: String, type: Type, clazz: Class<*>, path: String, obj: T, item: Any?,
                        sourceProvider: () -> String, hook: (Any?, () -> Any?, Boolean) -> Any?, format: String): Any? {
        @Suppress("UNCHECKED_CAST")
        val node: T? = when {
            item != null -> item as T
            name.isEmpty() -> obj
            else -> getObj(obj, name)
        }
        val text = when {
            item != null -> getValue(item)
            name.isEmpty() -> getValue(obj as Any)
            else -> getValue(obj, name) ?: node?.let { getValue(it as Any) }
        }?.takeIf { it != "null" || clazz == String::class.java } ?: return null

        fun fail(reason: String): Nothing = throw IllegalArgumentException("[$path]: $reason in ${sourceProvider().take(200)}")
        fun parsed(value: () -> Any) = try {
            value()
        } catch (e: Exception) {
            fail("[$text] is not ${clazz.simpleName}")
        }
        fun child(member: String, itemType: Type, item: Any) =
            buildValue("", itemType, itemType.rawClass, "$path$member", obj, item, sourceProvider, hook)

        return when {
            clazz == String::class.java -> text
            clazz == Any::class.java -> node
            clazz == Date::class.java -> parsed { read(text, format) }
            clazz.isEnum || clazz.kotlin.javaPrimitiveType != null -> parsed { scalarOrEnum(text, clazz) }
            Collection::class.java.isAssignableFrom(clazz) -> {
                val itemType = type.argument(0)
                var index = 0
                getList(node ?: fail("a list expected")) { _, it -> child("[${index++}]", itemType, it) }
            }
            Map::class.java.isAssignableFrom(clazz) -> {
                val itemType = type.argument(1)
                getMap(node ?: fail("a map expected")) { child("{}", itemType, it) }
            }
            else -> build(clazz, path, node ?: fail("an object expected"), sourceProvider, hook)
        }
    }

    /** Builds [clazz] from the members of [node]; with no node, from nothing. */
    private fun build(clazz: Class<*>, path: String, node: T?,
                      sourceProvider: () -> String,
                      hook: (Any?, () -> Any?, Boolean) -> Any?): Any {
        val constructor = clazz.kotlin.primaryConstructor ?: error("[$path]: ${clazz.name} has no primary constructor")
        val args = mutableMapOf<KParameter, Any?>()
        for (p in constructor.parameters) {
            val key = p.findAnnotation<Name>()?.value ?: p.name!!
            val memberPath = if (path.isEmpty()) key else "$path.$key"
            val pType = p.type.javaType
            val optional = p.findAnnotation<Optional>()
            val fallback = {
                when {
                    !optional?.value.isNullOrEmpty() -> optional!!.value.let { v ->
                        if (pType.rawClass == String::class.java) v else scalarOrEnum(v, pType.rawClass)
                    }
                    p.isOptional -> Unit
                    else -> empty(pType, memberPath, sourceProvider, hook)
                }
            }
            val value = node?.let {
                valueOf(key, pType, pType.rawClass, memberPath, it, null, sourceProvider, hook,
                    p.findAnnotation<Format>()?.value ?: "")
            }
            val mandatory = optional == null && !p.isOptional
            val result = hook(value, fallback, mandatory) ?: value
                ?: if (mandatory) throw IllegalArgumentException("[$memberPath] is missing in ${sourceProvider().take(200)}")
                else fallback()
            if (result != Unit) args[p] = result
        }
        return constructor.callBy(args)!!
    }

    /** The empty value of a type: "", 0, false, an empty list or map, or a class built from nothing. */
    private fun empty(type: Type, path: String, sourceProvider: () -> String, hook: (Any?, () -> Any?, Boolean) -> Any?): Any? {
        val clazz = type.rawClass
        return when {
            clazz == String::class.java -> ""
            clazz.kotlin == Boolean::class -> false
            clazz.kotlin.javaPrimitiveType != null -> scalar("0", clazz)
            Collection::class.java.isAssignableFrom(clazz) -> emptyList<Any?>()
            Map::class.java.isAssignableFrom(clazz) -> emptyMap<String, Any?>()
            clazz.isEnum || clazz == Date::class.java || clazz.isInterface -> null
            else -> build(clazz, path, null, sourceProvider, hook)
        }
    }

    private fun scalarOrEnum(text: String, clazz: Class<*>): Any =
        if (clazz.isEnum) clazz.enumConstants.first { (it as Enum<*>).name.equals(text, true) } else scalar(text, clazz)

    private fun scalar(text: String, clazz: Class<*>): Any = when (clazz.kotlin.javaObjectType) {
        Int::class.javaObjectType -> text.toInt()
        Long::class.javaObjectType -> text.toLong()
        Double::class.javaObjectType -> text.toDouble()
        Float::class.javaObjectType -> text.toFloat()
        Short::class.javaObjectType -> text.toShort()
        Byte::class.javaObjectType -> text.toByte()
        Boolean::class.javaObjectType -> text.toBooleanStrict()
        else -> error("${clazz.simpleName} is not a scalar")
    }

    private fun read(text: String, format: String): Date = when (format) {
        "", "ISO8601-OFFSET" -> Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant())
        else -> error("unknown date format $format")
    }

    private val Type.rawClass: Class<*>
        get() = when (this) {
            is Class<*> -> this
            is ParameterizedType -> rawType.rawClass
            is WildcardType -> upperBounds.first().rawClass
            else -> Any::class.java
        }

    private fun Type.argument(index: Int): Type =
        (this as? ParameterizedType)?.actualTypeArguments?.getOrNull(index)
            ?.let { if (it is WildcardType) it.upperBounds.first() else it } ?: Any::class.java

    inline fun <reified R> deSerialize(obj: T): R =
        typeOf<R>().javaType.let { type ->
            @Suppress("UNCHECKED_CAST")
            buildValue("", type, (if (type is ParameterizedType) type.rawType else type) as Class<*>, "", obj, null,
                { source }) { _, _, _ -> null } as R
        }
}

/** Builds [R] from this JSON text. */
inline fun <reified R> String.deSerialize(): R = InspectDeSerializer(this).deSerialize(JsonNode.parse(this))
