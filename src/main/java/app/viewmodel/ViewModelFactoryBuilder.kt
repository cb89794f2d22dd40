package app.viewmodel

import androidx.lifecycle.ViewModel as j0_2
import androidx.lifecycle.ViewModelProvider as k0_2
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {

    internal val initializers = mutableListOf<ViewModelInitializer<*>>()

    /**
     * Order matters: for one class, the initializer added last wins.
     */
    fun <T : j0_2> addInitializer(clazz: KClass<T>, initializer: (CreationExtras) -> T) {
        initializers += ViewModelInitializer(
            modelClass = clazz.java,
            initializer = initializer
        )
    }

    fun build(): k0_2.Factory {
        // The factory gets a copy, so later additions do not reach it.
        return ViewModelFactory(*initializers.toTypedArray())
    }
}
