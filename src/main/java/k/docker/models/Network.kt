package k.docker.models

import java.util.Date

import k.serializing.Format
import k.serializing.Optional

data class Network(val name: String,
                   val attachable: Boolean = false,
                   val scope: String = "",
                   val driver: String = "",
                   val subnet: String = "",
                   val gateway: String = "",
                   val options: Map<String, String> = mapOf(),
                   val labels: Map<String, String> = mapOf())

/** What `docker inspect` prints of a network, under Docker's keys. */
class NetworkParams(
    val Id: String,
    val Name: String,
    val Scope: String,
    val Driver: String,
    val Attachable: Boolean,
    val IPAM: Ipam,
    @Optional val Containers: Map<String, NetworkContainer>,
    @Optional val Options: Map<String, String>,
    @Optional val Labels: Map<String, String>
) {
    class Ipam(@Optional val Config: List<IpamConfig>)
    class IpamConfig(@Optional val Subnet: String, @Optional val Gateway: String)
    class NetworkContainer(val Name: String)
}

/** What `docker inspect` prints of an image, under Docker's keys. */
class ImageParams(
    val Id: String,
    @Optional val RepoTags: List<String>,
    @Optional val RepoDigests: List<String>,
    @Format("ISO8601-OFFSET") val Created: Date,
    @Optional val Config: ImageConfig
) {
    class ImageConfig(@Optional val Labels: Map<String, String>)
}

/** The registry's list of repositories. */
class ImagesDesc(@Optional val repositories: List<String>)

/** The registry's list of tags of one repository. */
class ImageDesc(@Optional val tags: List<String>)
