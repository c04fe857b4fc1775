/*
 * Wraps the two action views of the inflated bar and exposes setters for their text, click
 * handlers and enabled state; callers drive it, and it keeps no state of its own.
 */
package com.lorvirix.axon.ui.taskrunner.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lorvirix.axon.R

/** The bar under a step: a negative (skip) action and a positive one. */
class SubmitBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val positiveView: TextView
    private val negativeView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.md_submit_bar, this, true)
        // Both views must exist in md_submit_bar, since the non-null fields are assigned straight
        // from findViewById.
        positiveView = findViewById(R.id.positiveAction)
        negativeView = findViewById(R.id.negativeAction)
    }

    fun getNegativeView(): View = negativeView

    fun setPositiveTitle(title: String?) {
        positiveView.text = title
    }

    fun setNegativeTitle(title: String?) {
        negativeView.text = title
    }

    /**
     * Each call replaces the previous listener; clearActions removes both.
     */
    fun setPositiveAction(action: () -> Unit) = positiveView.setOnClickListener { action() }

    fun setNegativeAction(action: () -> Unit) = negativeView.setOnClickListener { action() }

    fun setPositiveActionEnabled() {
        positiveView.isEnabled = true
    }

    fun setPositiveActionDisabled() {
        positiveView.isEnabled = false
    }

    /**
     * Unlike the positive action, the negative one takes its state as a parameter.
     */
    fun setNegativeActionEnabled(enabled: Boolean) {
        negativeView.isEnabled = enabled
    }

    fun clearActions() {
        positiveView.setOnClickListener(null)
        negativeView.setOnClickListener(null)
    }
}
