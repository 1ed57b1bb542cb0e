package com.weldevex.weldevexApp

import android.os.Handler
import android.os.Looper
import com.sunmi.printerx.api.PrintResult

// Classe pour le résultat d'ouverture du tiroir
class DrawerOpenResult : PrintResult() {
    /**
     * Runs on the SDK's thread, so any UI reaction to the drawer result is posted to the main
     * looper.
     */
    override fun onResult(code: Int, msg: String?) {
        // The posted block is empty, so code and msg currently have no visible effect.
        Handler(Looper.getMainLooper()).post {
        }
    }
}
