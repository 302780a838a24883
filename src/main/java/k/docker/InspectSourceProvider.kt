/*
 * Exposes the given deserializer's source string as a function.
 */
package k.docker

import k.serializing.DeSerializer

class InspectSourceProvider(private val deserializer: DeSerializer<*>): () -> String {
    override fun invoke() = deserializer.source
}
