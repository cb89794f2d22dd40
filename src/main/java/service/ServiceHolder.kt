/*
 * Holds a ProvidableLocal of Service built from an initializer that always returns null.
 */
package service

import locals.Locals
import locals.ProvidableLocal

object ServiceHolder {

    object ServiceInitializer : () -> Service? {
        override fun invoke(): Service? {
            return null
        }
    }

    val service: ProvidableLocal<Service?> = Locals.localOf(ServiceInitializer)
}
