package app.viewmodel

import androidx.lifecycle.ViewModel as j0_2

/**
 * Pairs a view model class with the lambda that builds it from creation extras.
 */
class ViewModelInitializer<T : j0_2>(
    val modelClass: Class<T>,
    val initializer: (CreationExtras) -> T
)
