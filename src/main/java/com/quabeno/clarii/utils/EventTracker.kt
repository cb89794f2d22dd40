/*
 * Writes events to Logger at level 1; instance returns the object itself, for callers that use an
 * instance.
 */
package com.quabeno.clarii.utils

import logging.Logger

/**
 * Records the page's and the screens' events in the app's log, which the feedback upload sends.
 */
object EventTracker {
    val instance: EventTracker get() = this

    fun trackEvent(eventId: String) = Logger.log("event $eventId", 1)

    fun trackEventWithMap(eventId: String, params: Map<String, Any>) = Logger.log("event $eventId $params", 1)
}
