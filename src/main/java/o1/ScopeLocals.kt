/*
 * Contracts for passing values down nested scopes: keys, providers that pair a key with a value,
 * lookups, and consumers told of changes. ScopeLocal has no members, so keys compare by identity.
 */
package o1

/**
 * The key under which a value is provided to a scope.
 */
class ScopeLocal<T>

/**
 * Provides value under key to the scopes below it.
 */
interface ScopeLocalProvider<T> {
    val key: ScopeLocal<T>
    val value: T
}

/**
 * Reads the value the nearest provider above gives under a key, or null when none does.
 */
interface ScopeLocalReadScope {
    fun <T> read(key: ScopeLocal<T>): T?
}

/**
 * Told the scope it sits in whenever the values provided to it change.
 */
interface ScopeLocalConsumer {
    fun onScopeLocalsUpdated(scope: ScopeLocalReadScope)
}
