package com.weldevex.weldevexApp

import android.app.Activity
import android.content.pm.ActivityInfo

object OrientationVerrou {

    // Seuil standard Android pour distinguer une tablette (≈ 600dp de large)
    const val LARGEUR_TABLETTE_DP = 600

    /** À appeler dans onCreate() AVANT setContentView() */
    fun applique(activite: Activity) {
        // Uses the smallest width so the result does not change with rotation; for example, 600dp
        // or more counts as a tablet.
        val estTablette = activite.resources.configuration.smallestScreenWidthDp
            .let { it >= LARGEUR_TABLETTE_DP }

        // Tablets may turn 180° between the two landscape sides; phones stay portrait.
        activite.requestedOrientation = if (estTablette) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE   // paysage capteur, 180° autorisé
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT            // portrait strict téléphone
        }
    }
}
