package com.lorvirix.axon

import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.toAxonResult
import com.lorvirix.cortex.Cortex
import com.lorvirix.cortex.model.primitives.ObjectId

class MdAxon(private val service: CortexService) {

    val cortex = Cortex(service)

    fun getConsentDocumentForTask(taskId: ObjectId): AxonResult<SignedConsentInfo> =
        service.consentDocument(taskId.stringRepresentation()).toAxonResult()
}
