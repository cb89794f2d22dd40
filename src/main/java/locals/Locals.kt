/*
 * Creates ProvidableLocal objects from a default factory; the factory is not called here.
 */
package locals

object Locals {

    /**
     * A local whose value, until one is provided, comes from defaultFactory.
     */
    fun <T> localOf(defaultFactory: () -> T): ProvidableLocal<T> {
        return ProvidableLocal(defaultFactory)
    }
}
