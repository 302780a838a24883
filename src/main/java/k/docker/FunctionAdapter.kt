/*
 * Wraps a Kotlin function so Java code can call it as a java.util.function.Function.
 */
package k.docker

internal class FunctionAdapter<T, R>(private val function:(T)->R):java.util.function.Function<T,R>{
    override fun apply(value: T): R {
        return function(value)
    }
}
