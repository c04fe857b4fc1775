package com.lorvirix.axon.flask

import android.app.Application
import com.lorvirix.axon.flask.ui.languageselection.languageSelectionModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class FlaskApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@FlaskApplication)
            modules(appModule, languageSelectionModule)
        }
    }
}
