package o1

/**
 * The key under which a value is provided to a scope.
 */
class l<T>

/**
 * Provides value under key to the scopes below it.
 */
interface j_2<T> {
    val key: l<T>
    val value: T
}

/**
 * Reads the value the nearest provider above gives under a key, or null when none does.
 */
interface k_2 {
    fun <T> o(key: l<T>): T?
}

/**
 * Told the scope it sits in whenever the values provided to it change.
 */
interface d_2 {
    fun o(scope: k_2)
}
