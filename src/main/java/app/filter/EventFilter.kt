/*
 * Links event filters through a scope-local key: whenever scope locals update, a filter takes the
 * filter the scope holds under its key as its parent. It accepts an event if any filter in that
 * chain matches through its own predicate or through its fallback.
 */
package app.filter

import o1.ScopeLocal
import o1.ScopeLocalConsumer
import o1.ScopeLocalProvider
import o1.ScopeLocalReadScope

/**
 * 事件多重过滤
 */
class EventFilter<T : Event>(val predicate: ((Event) -> Boolean)?, val fallbackPredicate: ((Event) -> Boolean)?, override val key: ScopeLocal<EventFilter<T>>) : ScopeLocalConsumer, ScopeLocalProvider<EventFilter<T>> {

    var parent: EventFilter<T>? = null

    override fun onScopeLocalsUpdated(scope: ScopeLocalReadScope) {
        // Until this runs, parent stays null and only this filter's own predicates count.
        parent = scope.read(key)
    }

    override val value: EventFilter<T>
        get() = this

    // 先检查自身，再检查父级
    fun matchesPredicate(event: T): Boolean {
        if (predicate?.invoke(event) == true) return true
        return parent?.matchesPredicate(event) ?: false
    }

    fun accepts(event: T): Boolean {
        return matchesFallback(event) || matchesPredicate(event)
    }

    // 先检查父级，再检查自身
    fun matchesFallback(event: T): Boolean {
        if (parent?.matchesFallback(event) == true) return true
        return fallbackPredicate?.invoke(event) ?: false
    }
}
