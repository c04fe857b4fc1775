package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import com.lorvirix.axon.model.toAxonResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalizationRepository(private val service: CortexService) {

    suspend fun reportPreferredLocale(locale: String) = withContext(Dispatchers.IO) {
        service.setLocale(mapOf("locale" to locale)).toAxonResult()
    }
}
