/*
 * Tells whether a server fault reports an invalid session, by its code.
 */
package com.lorvirix.cortex

import com.lorvirix.cortex.model.Fault

fun Fault.invalidUserSession() = code == "kInvalidSession"
