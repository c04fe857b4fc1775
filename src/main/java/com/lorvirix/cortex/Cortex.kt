package com.lorvirix.cortex

import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import com.lorvirix.axon.model.toAxonResult

/**
 * The account's side of the backend client.
 */
class Cortex(private val service: CortexService) {

    fun setFcmRegid(token: String) = service.setFcmRegid(mapOf("fcmRegid" to token)).toAxonResult()
}
