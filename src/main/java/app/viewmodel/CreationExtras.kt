package app.viewmodel

/**
 * An immutable set of key-value pairs that can be used to provide extra information to
 * a view model factory.
 */
abstract class CreationExtras internal constructor() {
    /**
     * Keeps insertion order; MutableCreationExtras copies the entries, so later changes to either
     * map stay separate.
     */
    internal val extras = LinkedHashMap<Key<*>, Any?>()

    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * Key for an element in [CreationExtras].
     *
     * To define an extra, extend this key:
     *  ```
     *  object MyValue: CreationExtras.Key<String>
     *```
     *
     * @param T type of an element associated with this key
     */
    interface Key<T>

    /**
     * An immutable, empty [CreationExtras] implementation
     */
    object Empty : CreationExtras() {
        // Holds no entries, so every lookup returns null.
        override operator fun <T> get(key: Key<T>): T? = null
    }
}
