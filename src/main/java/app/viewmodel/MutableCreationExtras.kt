/*
 * Copies the initial extras when built, then lets callers set typed values that get returns
 * through an unchecked cast.
 */
package app.viewmodel

class MutableCreationExtras(initialExtras: CreationExtras = Empty) : CreationExtras() {

    init {
        extras.putAll(initialExtras.extras)
    }

    override fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return extras[key] as T?
    }

    fun <T> set(key: Key<T>, value: T) {
        extras[key] = value
    }
}
