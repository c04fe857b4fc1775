/*
 * Carries a task id and a document as two plain strings, compared by value.
 */
package com.lorvirix.axon.model.study

data class SignedConsentInfo(val taskId: String, val document: String)
