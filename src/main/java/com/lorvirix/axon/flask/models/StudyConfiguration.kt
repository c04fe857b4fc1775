package com.lorvirix.axon.flask.models

data class StudyConfiguration(val televisitEnabled: Boolean)
