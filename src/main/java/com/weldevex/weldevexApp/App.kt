/*
 * Opens one private preferences store when the application starts and keeps it in a static field
 * so other code can read it afterwards.
 */
package com.weldevex.weldevexApp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class App : Application() {
    companion object {
        private const val PREFS_NAME = "reglagesApp"
        /**
         * Reading this before onCreate has assigned it throws
         * UninitializedPropertyAccessException, because a lateinit property stays unset until
         * then.
         */
        lateinit var reglagesApp: SharedPreferences
    }

    override fun onCreate() {
        super.onCreate()
        reglagesApp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
