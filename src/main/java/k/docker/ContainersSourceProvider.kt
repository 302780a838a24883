/*
 * Supplies the deserializer's source text, read again on every call.
 */
package k.docker

import k.serializing.DeSerializer

class ContainersSourceProvider(private val deserializer: DeSerializer<*>): () -> String {
    override fun invoke() = deserializer.source
}
