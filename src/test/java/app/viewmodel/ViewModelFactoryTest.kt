/*
 * Checks that ViewModelFactoryBuilder keeps the last initializer added for a class, passes
 * CreationExtras to it, and builds a factory that throws for a class without one.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ViewModelFactoryTest {
    class Counter(val start: Int) : ViewModel()
    class Other : ViewModel()

    private val factory = ViewModelFactoryBuilder().apply {
        addInitializer(Counter::class) { Counter(1) }
        /**
         * Replaces the first initializer: 2 without extras, 5 when startKey holds 5.
         */
        addInitializer(Counter::class) { Counter(it[startKey] ?: 2) }
    }.build()

    private object startKey : CreationExtras.Key<Int>

    @Test
    fun providerGetsTheLastInitializersModel() {
        assertEquals(2, ViewModelProvider(ViewModelStore(), factory)[Counter::class.java].start)
        val extras = MutableCreationExtras().apply { set(startKey, 5) }
        assertEquals(5, (factory as ViewModelFactory).create(Counter::class.java, extras).start)
    }

    @Test
    fun unknownClassThrows() {
        // Other has no initializer, so the factory throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ViewModelProvider(ViewModelStore(), factory)[Other::class.java] }
    }
}
