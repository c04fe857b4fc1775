package com.lorvirix.axon.flask.models

/** A participant's account; the public user carries only some of these fields. */
data class Account(
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val username: String?,
    val subjectId: String?,
    val dob: String?,
    val gender: Gender?,
    val tz: String?,
    val mobile: String?,
    val locale: String?,
    val fcmRegid: String?
)

enum class Gender { Female, Male, Other }
