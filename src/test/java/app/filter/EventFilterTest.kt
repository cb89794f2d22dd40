package app.filter

import o1.k_2
import o1.l
import org.junit.Assert.assertEquals
import org.junit.Test

class EventFilterTest {
    private class Tap(val n: Int) : Event

    // A scope where each key reads the value its provider gives.
    private class Scope(val provided: Map<l<*>, Any>) : k_2 {
        @Suppress("UNCHECKED_CAST")
        override fun <T> o(key: l<T>): T? = provided[key] as T?
    }

    @Test
    fun chainedFiltersCheckFallbacksRootFirstThenPredicatesChildFirst() {
        val key = l<EventFilter<Tap>>()
        val order = mutableListOf<String>()
        fun p(name: String, n: Int): (Event) -> Boolean = { order += name; (it as Tap).n == n }
        val root = EventFilter(p("rootPredicate", 1), p("rootFallback", 9), key)
        val child = EventFilter(p("childPredicate", 2), null, key)
        root.o(Scope(emptyMap()))
        child.o(Scope(mapOf(key to root.value)))

        assertEquals(listOf(true, true, true, false), listOf(1, 2, 9, 5).map { child.accepts(Tap(it)) })
        order.clear()
        child.accepts(Tap(5))
        assertEquals(listOf("rootFallback", "childPredicate", "rootPredicate"), order)
        assertEquals(false, root.accepts(Tap(2)))
        assertEquals(false, EventFilter<Tap>(null, null, l()).accepts(Tap(1)))
    }
}
