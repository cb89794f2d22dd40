package app.filter

import o1.d_2
import o1.j_2
import o1.k_2
import o1.l

/**
 * 事件多重过滤
 */
class EventFilter<T : Event>(val predicate: ((Event) -> Boolean)?, val fallbackPredicate: ((Event) -> Boolean)?, override val key: l<EventFilter<T>>) : d_2, j_2<EventFilter<T>> {

    var parent: EventFilter<T>? = null

    override fun o(scope: k_2) {
        // The parent comes from the scope under this filter's key, so filters sharing a key chain
        // together.
        parent = scope.o(key)
    }

    override val value: EventFilter<T>
        get() = this

    // 先检查自身，再检查父级
    fun matchesPredicate(event: T): Boolean {
        if (predicate?.invoke(event) == true) return true
        return parent?.matchesPredicate(event) ?: false
    }

    fun accepts(event: T): Boolean {
        // Fallbacks run first, from the root ancestor down to this filter, then predicates from
        // this filter up; a null predicate or parent counts as no match.
        return matchesFallback(event) || matchesPredicate(event)
    }

    // 先检查父级，再检查自身
    fun matchesFallback(event: T): Boolean {
        if (parent?.matchesFallback(event) == true) return true
        return fallbackPredicate?.invoke(event) ?: false
    }
}
