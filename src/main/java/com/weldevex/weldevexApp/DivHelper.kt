package com.weldevex.weldevexApp

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ActivityInfo

class DivHelper {


    companion object {
        var cacheAsupprimer = false
        var webAppActivityLancee = false

        fun isValidUrl(url: String?): Boolean {
            return (url?:"").startsWith("https://app")
        }

         fun returnStringOrEmpty(value: String?): String {
            return value ?: ""
        }

     /**
      * Tablets are locked to landscape and phones to portrait, with 600 dp smallest width as the
      * cutoff. This is based on the smallest width, so rotating the device does not change the
      * result.
      */
     fun setOrientationBasedOnScreenSize(activity: Activity) {
            // Obtenez la largeur de l'écran en dp (pixels indépendants de la densité)
            val screenWidthDp = activity.resources.configuration.smallestScreenWidthDp

            // Seuil pour déterminer si c'est un smartphone ou une tablette (600dp est un seuil couramment utilisé)
            val isTablet = screenWidthDp >= OrientationVerrou.LARGEUR_TABLETTE_DP

            if (isTablet) {
                // Passer en mode paysage si c'est une tablette
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                // Passer en mode portrait si c'est un smartphone
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }


    /**
     * Must be given an Activity, because AlertDialog needs a window context to show.
     */
    fun showAlertDialog(monContexte: Activity, message: String) {
            val builder = AlertDialog.Builder(monContexte)

            // Définissez le titre de l'alerte
            builder.setTitle("Information")

            // Définissez le message de l'alerte
            builder.setMessage(message)

            // Ajoutez un bouton pour fermer l'alerte
            builder.setPositiveButton("OK") { dialog, which ->
                // Fermez l'alerte lorsque le bouton est cliqué
                dialog.dismiss()
            }

            // Affichez l'alerte
            builder.show()
        }


    }



}
