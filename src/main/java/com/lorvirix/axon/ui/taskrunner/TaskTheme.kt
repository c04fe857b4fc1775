/*
 * Holds the two colours, as colour ints, that step screens use.
 */
package com.lorvirix.axon.ui.taskrunner

data class TaskTheme(val colorPrimary: Int, val principalTextColor: Int)
