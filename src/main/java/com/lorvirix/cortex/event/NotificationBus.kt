package com.lorvirix.cortex.event

/**
 * Hands every broadcast notification to each listener that has been added, on the caller's thread.
 */
class NotificationBus {

    private val listeners = mutableMapOf<Any, (Any) -> Unit>()

    @Synchronized
    fun add(owner: Any, listener: (Any) -> Unit) {
        listeners[owner] = listener
    }

    fun broadcast(notification: Any) {
        synchronized(this) { listeners.values.toList() }.forEach { it(notification) }
    }
}
