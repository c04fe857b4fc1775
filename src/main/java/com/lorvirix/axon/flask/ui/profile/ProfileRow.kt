package com.lorvirix.axon.flask.ui.profile

data class ProfileRow(
    val title: String,
    val value: String?,
    val icon: Int? = null,
    val onClick: (() -> Unit)? = null
)
