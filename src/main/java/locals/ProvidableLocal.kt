/*
 * Only stores the factory; nothing shown here calls it.
 */
package locals

class ProvidableLocal<T>(val defaultFactory: () -> T)
