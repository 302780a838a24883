@file:JvmName("ImageKt")

package k.docker.models

import k.common.default_
import k.common.extract

// Parses "registry/name:version"; registry defaults to empty, version to "latest"
val String.image: Image get() = substringAfter("/").default_(this).let { i ->
    Image(extract("(.*?)/").default_(""), i.extract("([^:]*)").default_(i), i.extract(":(.*)").default_("latest"))
}
