/*
 * Prints a note job. With a printer, it calls SunmiPrinterManager.printSingleNote nbTicket times
 * on one LineApi with the stored header arrays, intitule and total. It follows with one autoOut.
 */
package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import org.json.JSONArray

internal class NotePrintCallback(
    private val nbTicket: Int,
    private val manager: SunmiPrinterManager,
    private val tbEntete: JSONArray, private val tbInfos: JSONArray,
    private val intitule: String, private val total: String
) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        if (printer != null) {
            try {
                val lineApi = printer.lineApi()
                // A zero or negative nbTicket prints no copy, yet autoOut below still runs.
                for (i in 0 until nbTicket) {
                    manager.printSingleNote(lineApi, tbEntete, tbInfos, intitule, total)
                }
                lineApi.autoOut()
            } catch (e: SdkException) {
                // On SdkException the remaining copies and autoOut are skipped.
                manager.showMessage("❌ Erreur impression: ${e.message}")
                e.printStackTrace()
            }
        } else {
            // Null printer: nothing is printed.
            manager.showMessage("❌ Impossible de connecter l'imprimante")
        }
    }
}
