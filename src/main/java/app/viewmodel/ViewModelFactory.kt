/*
 * Creates view models by matching the requested class against the registered initializers and
 * running them with the given extras. The one-argument create passes the empty extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    // ViewModelProvider 不带本项目的 CreationExtras 调用
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create(modelClass, CreationExtras.Empty)

    // 同一类有多个初始化器时，以最后一个为准
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Every matching initializer is invoked, not only the last, so all of their side effects
        // happen. If nothing matches, this throws.
        return initializers
            .filter { it.modelClass == modelClass }
            .map { it.initializer(extras) as? T }
            .lastOrNull()
            ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
