/*
 * Binds local images with their values into a RecyclerView, one item per pair, using one of two
 * item layouts. The adapter itself keeps the selected value: a tap on an unselected item stores
 * it, tells the listener and rebinds every row, so only that row keeps its colours.
 */
package com.lorvirix.axon.ui.taskrunner.adapter

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R

/**
 * The twin of ImageChoiceUrlAdapter for images already on the device: each pair is (image, value).
 */
class ImageChoiceAdapter(
    private val isVerticalView: Boolean,
    private val imageChoices: List<Pair<Drawable, String>>,
    private var selectedValue: String?,
    private val selectedChoiceColor: Int,
    private val defaultChoiceColor: Int,
    private val onImageChoiceClickListener: OnImageChoiceClickListener
) : RecyclerView.Adapter<ImageChoiceAdapter.ViewHolder>() {

    /**
     * Receives the value of a newly tapped choice; a tap on the choice already selected does not
     * call it.
     */
    interface OnImageChoiceClickListener {
        fun onImageChoiceChange(value: String)
    }

    /**
     * One filter shared by every item: a colour matrix with saturation 0 draws the image in greys.
     */
    private val zeroSaturationFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })

    override fun getItemCount() = imageChoices.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(imageChoices[position])

    /**
     * isVerticalView picks the layout once for the whole adapter; both layouts must contain the
     * imageChoice and imageChoiceValue views that the ViewHolder looks up.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            if (isVerticalView) R.layout.image_choice_item_vertical_layout else R.layout.image_choice_item_layout,
            parent, false
        )
    )

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageChoice: ImageView = itemView.findViewById(R.id.imageChoice)
        private val imageChoiceValue: TextView = itemView.findViewById(R.id.imageChoiceValue)

        fun bind(choice: Pair<Drawable, String>) {
            imageChoiceValue.text = choice.second
            imageChoice.setImageDrawable(choice.first)
            // Only the selected choice keeps its colours; with no selection every choice is grey.
            val selected = choice.second == selectedValue
            imageChoiceValue.setTextColor(if (selected) selectedChoiceColor else defaultChoiceColor)
            imageChoice.colorFilter = if (selected) null else zeroSaturationFilter
            imageChoice.setOnClickListener {
                if (choice.second != selectedValue) {
                    selectedValue = choice.second
                    onImageChoiceClickListener.onImageChoiceChange(choice.second)
                    // A full refresh is needed because the previously selected row, anywhere in
                    // the list, must turn grey again.
                    notifyDataSetChanged()
                }
            }
        }
    }
}
