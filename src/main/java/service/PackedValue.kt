/*
 * Returns the packed Long unchanged, because the packed bits already are the value.
 */
package service

/**
 * A value packed into a Long; the packed bits are the value itself.
 */
object PackedValue {

    fun create(packed: Long): Long {
        return packed
    }
}
