package com.lorvirix.cortex.event

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Hands every broadcast notification to each listener that is added, in the listener's coroutine.
 */
class NotificationBus {

    private val notifications = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    /** Listens for the owner until the calling coroutine is cancelled; it does not return before. */
    suspend fun add(@Suppress("UNUSED_PARAMETER") owner: Any, listener: (Any) -> Unit) {
        notifications.collect { listener(it) }
    }

    fun broadcast(notification: Any) {
        notifications.tryEmit(notification)
    }
}
