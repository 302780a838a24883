package k.docker.models

import k.common.and
import k.common.low
import k.common.merge
import k.common.str

data class Image(val registry: String, val name: String, val version: String) {
    val fullName: String
        get() = (registry.str.low merge "/") + name.low + (":" and version)

    override fun toString(): String = fullName
}
