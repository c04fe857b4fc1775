/*
 * Shows a list of image choices in a RecyclerView and keeps a single selected value. Each choice
 * is a pair: the first string is the image location that Picasso loads, and the second is the
 * label shown under it and the value compared against the selection. The selected item gets the
 * selected text colour and full colour. Every other item gets the default colour and a greyscale
 * image. A tap on an unselected item stores its value, reports it to the listener and rebinds all
 * rows.
 */
package com.lorvirix.axon.ui.taskrunner.adapter

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.R
import com.squareup.picasso.Picasso

class ImageChoiceUrlAdapter(
    private val isVerticalView: Boolean,
    private val imageChoices: MutableList<Pair<String, String>>,
    private var selectedValue: String?,
    private val selectedChoiceColor: Int,
    private val defaultChoiceColor: Int,
    private val onImageChoiceClickListener: ImageChoiceAdapter.OnImageChoiceClickListener
) :
    RecyclerView.Adapter<ImageChoiceUrlAdapter.ViewHolder>() {
    /**
     * One greyscale filter is built once and shared by every row, because a saturation of 0 drops
     * all colour from the image.
     */
    private val zeroSaturationFilter: ColorMatrixColorFilter =
        ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })

    override fun getItemCount(): Int {
        return imageChoices.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(imageChoices[position])
    }

    /**
     * The same ViewHolder serves both layouts, so both layouts must contain the views with ids
     * imageChoice and imageChoiceValue.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            if (isVerticalView) R.layout.image_choice_item_vertical_layout
            else R.layout.image_choice_item_layout, parent, false
        )
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageChoice: ImageView = itemView.findViewById(R.id.imageChoice)
        private val imageChoiceValue: TextView = itemView.findViewById(R.id.imageChoiceValue)
        fun bind(choice: Pair<String, String>) {
            imageChoiceValue.text = choice.second
            Picasso.with(itemView.context)
                .load(choice.first)
                .into(imageChoice)
            // Rows are recycled, so both the colour and the filter are set on every bind;
            // otherwise a reused row could keep the look of the row it showed before.
            selectedValue?.let {
                if (it == choice.second) {
                    imageChoiceValue.setTextColor(selectedChoiceColor)
                    imageChoice.clearColorFilter()
                } else {
                    imageChoiceValue.setTextColor(defaultChoiceColor)
                    imageChoice.colorFilter = zeroSaturationFilter
                }
            } ?: kotlin.run {
                imageChoiceValue.setTextColor(defaultChoiceColor)
                imageChoice.colorFilter = zeroSaturationFilter

            }
            imageChoice.setOnClickListener {
                // Tapping the item that is already selected does nothing, so the listener is not
                // called twice with the same value.
                if (choice.second != selectedValue) {
                    selectedValue = choice.second
                    onImageChoiceClickListener.onImageChoiceChange(choice.second)
                    // Every row is rebound, not just the tapped one, so the row that was selected
                    // before goes back to grey.
                    notifyDataSetChanged()
                }
            }
        }
    }
}
