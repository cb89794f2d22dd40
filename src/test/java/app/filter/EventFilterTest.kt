/*
 * Tests EventFilter chaining through a ScopeLocal. The child reads the root filter as its parent.
 * accepts checks fallbacks from the root down, then predicates from the child up. A filter with
 * neither a predicate nor a fallback accepts nothing.
 */
package app.filter

import o1.ScopeLocal
import o1.ScopeLocalReadScope
import org.junit.Assert.assertEquals
import org.junit.Test

class EventFilterTest {
    private class Tap(val n: Int) : Event

    // A scope where each key reads the value its provider gives.
    private class Scope(val provided: Map<ScopeLocal<*>, Any>) : ScopeLocalReadScope {
        @Suppress("UNCHECKED_CAST")
        override fun <T> read(key: ScopeLocal<T>): T? = provided[key] as T?
    }

    @Test
    fun chainedFiltersCheckFallbacksRootFirstThenPredicatesChildFirst() {
        val key = ScopeLocal<EventFilter<Tap>>()
        val order = mutableListOf<String>()
        // Each predicate records its name when called, so the test can check the order of
        // evaluation.
        fun p(name: String, n: Int): (Event) -> Boolean = { order += name; (it as Tap).n == n }
        val root = EventFilter(p("rootPredicate", 1), p("rootFallback", 9), key)
        val child = EventFilter(p("childPredicate", 2), null, key)
        // The root's scope provides nothing, so it has no parent.
        root.onScopeLocalsUpdated(Scope(emptyMap()))
        // The child's scope maps key to root.value, which links the child to the root.
        child.onScopeLocalsUpdated(Scope(mapOf(key to root.value)))

        // 1 passes the root predicate, 2 the child's, and 9 the root fallback; 5 matches none of
        // them.
        assertEquals(listOf(true, true, true, false), listOf(1, 2, 9, 5).map { child.accepts(Tap(it)) })
        order.clear()
        child.accepts(Tap(5))
        assertEquals(listOf("rootFallback", "childPredicate", "rootPredicate"), order)
        // The root alone never sees the child's predicate, so 2 is rejected.
        assertEquals(false, root.accepts(Tap(2)))
        assertEquals(false, EventFilter<Tap>(null, null, ScopeLocal()).accepts(Tap(1)))
    }
}
