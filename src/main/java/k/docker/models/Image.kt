/*
 * Models an image reference as registry, name and version, and rebuilds the full reference from
 * those parts.
 */
package k.docker.models

import k.common.and
import k.common.default_
import k.common.extract
import k.common.low
import k.common.merge
import k.common.str

data class Image(val registry: String, val name: String, val version: String) {
    /**
     * Puts "/" after the registry and ":" before the version through the merge and and helpers.
     */
    val fullName: String
        get() = (registry.str.low merge "/") + name.low + (":" and version)

    /**
     * String templates and concatenation show the full reference, not the data-class field dump.
     */
    override fun toString(): String = fullName
}

// Parses "registry/name:version"; registry defaults to empty, version to "latest"
val String.image: Image get() = substringAfter("/").default_(this).let { i ->
    Image(extract("(.*?)/").default_(""), i.extract("([^:]*)").default_(i), i.extract(":(.*)").default_("latest"))
}
