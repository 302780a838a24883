/*
 * Holds a registry url with login and password, printed as url@login:password.
 */
package k.docker.models

class DockerRegistry(val url: String, val login: String, val password: String) {
    override fun toString(): String = "$url@$login:$password"
}
