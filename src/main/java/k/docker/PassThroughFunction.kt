/*
 * Ignores the default and mandatory flag, returning the value unchanged.
 */
package k.docker

object PassThroughFunction: (Any?, () -> Any?, Boolean) -> Any? {
    override fun invoke(value: Any?, defaultValue: () -> Any?, mandatoryValue: Boolean) = value
}
