/*
 * A compile-time constant, inlined wherever it is read.
 */
package config

object AppConfig {
    /** The overseas build logs in by mail address; this one by phone number. */
    const val IS_OVERSEA = false
}
