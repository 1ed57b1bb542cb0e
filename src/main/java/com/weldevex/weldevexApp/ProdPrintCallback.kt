/*
 * Prints a production job. With a printer, it opens one LineApi and calls
 * SunmiPrinterManager.printSingleProd nbTicket times with the stored tbInfos and tbCorps1. It then
 * calls autoOut once.
 */
package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import org.json.JSONArray

internal class ProdPrintCallback(
    private val nbTicket: Int,
    private val manager: SunmiPrinterManager,
    private val tbInfos: JSONArray, private val tbCorps1: JSONArray
) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        if (printer != null) {
            try {
                val lineApi = printer.lineApi()
                for (i in 0 until nbTicket) {
                    // nbTicket 3 gives three printSingleProd calls and then one autoOut. With 0,
                    // only autoOut runs.
                    manager.printSingleProd(lineApi, tbInfos, tbCorps1)
                }
                lineApi.autoOut()
            } catch (e: SdkException) {
                // An SdkException skips the later copies and autoOut.
                manager.showMessage("❌ Erreur impression: ${e.message}")
                e.printStackTrace()
            }
        } else {
            // A null printer is only reported.
            manager.showMessage("❌ Impossible de connecter l'imprimante")
        }
    }
}
