package com.lorvirix.axon.flask.televisit

import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.cortex.event.NotificationBus

/** Hands push data about televisits (a type such as "televisit_call") on through the NotificationBus. */
class TelevisitMessageProcessor(
    private val studyRepository: StudyRepository,
    private val notificationBus: NotificationBus
) {
    fun isTelevisitEnabled() = studyRepository.studyConfiguration?.televisitEnabled == true

    fun isCompatibleMessage(data: Map<String, String>) = data["type"]?.startsWith("televisit") == true

    fun processData(data: Map<String, String>) = notificationBus.broadcast(data)
}
