/*
 * Prints an addition job on a Sunmi printer. The SDK calls invoke with a printer or null. It opens
 * one LineApi and passes every stored array and string to SunmiPrinterManager.printSingleAddition
 * unchanged, nbTicket times, then calls autoOut once.
 */
package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import org.json.JSONArray

internal class AdditionPrintCallback(
    private val nbTicket: Int,
    private val manager: SunmiPrinterManager,
    private val tbEntete: JSONArray, private val tbInfos: JSONArray, private val tbClient: JSONArray,
    private val tbCorps1: JSONArray, private val total: String, private val tbTva: JSONArray,
    private val pied: String, private val affichHT: Int, private val total4: String,
    private val termeTva: String, private val enteteVente: String
) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        if (printer != null) {
            try {
                val lineApi = printer.lineApi()
                // If nbTicket is 0 or negative, no copy is written but autoOut still runs. If it
                // is 2, printSingleAddition is called twice and autoOut once.
                for (i in 0 until nbTicket) {
                    manager.printSingleAddition(lineApi, tbEntete, tbInfos, tbClient, tbCorps1, total, tbTva, pied, affichHT, total4, termeTva, enteteVente)
                }
                lineApi.autoOut()
            } catch (e: SdkException) {
                // An SdkException ends the remaining copies and skips autoOut. Other exception
                // types are not caught here.
                manager.showMessage("❌ Erreur impression: ${e.message}")
                e.printStackTrace()
            }
        } else {
            manager.showMessage("❌ Impossible de connecter l'imprimante")
        }
    }
}
