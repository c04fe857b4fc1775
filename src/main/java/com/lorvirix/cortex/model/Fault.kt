package com.lorvirix.cortex.model

/**
 * An error as the server reports it; code is the server's own (kNotFound, kUnknownHost, ...).
 */
data class Fault(
    val code: String?,
    val errCode: String? = null,
    val message: String? = null,
    val reason: String? = null
)
