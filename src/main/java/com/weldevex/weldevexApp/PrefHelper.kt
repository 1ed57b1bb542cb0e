package com.weldevex.weldevexApp

/**
 * Reads and writes the app's settings in the SharedPreferences that App opens at start.
 */
object PrefHelper {

    fun getString(cle: String, defaut: String): String {
        // getString is typed as nullable, so the elvis keeps the result non-null for every caller.
        return App.reglagesApp.getString(cle, defaut) ?: defaut
    }

    fun saveString(cle: String, valeur: String) {
        App.reglagesApp.edit().putString(cle, valeur).apply()
    }
}
