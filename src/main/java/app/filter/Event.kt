package app.filter

/**
 * An event that EventFilter accepts or rejects.
 */
interface Event
