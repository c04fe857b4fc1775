package com.lorvirix.axon.flask.ui.languageselection

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.toLocale

/** The locales, each named in its own language; the selected one is marked. */
class LanguageAdapter(
    private val locales: List<String>,
    private var selectedLocale: String?,
    private val onPick: (String) -> Unit
) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun getItemCount() = locales.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.language_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val locale = locales[position]
        holder.name.text = locale.toLocale().let { it.getDisplayName(it).capitalize(it) }
        holder.name.isSelected = locale == selectedLocale
        holder.name.setBackgroundColor(if (holder.name.isSelected) holder.name.context.getColor(R.color.disabled) else 0)
        holder.name.setOnClickListener {
            selectedLocale = locale
            notifyDataSetChanged()
            onPick(locale)
        }
    }
}
