/*
 * Prints a gift job. With a non-null printer it opens one LineApi and repeats
 * SunmiPrinterManager.printSingleGift nbTicket times with the stored arrays and strings. It then
 * calls autoOut a single time.
 */
package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import org.json.JSONArray

internal class GiftPrintCallback(
    private val nbTicket: Int,
    private val manager: SunmiPrinterManager,
    private val tbEntete: JSONArray, private val tbInfos: JSONArray, private val tbCorps1: JSONArray,
    private val pied: String, private val enteteVente: String
) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        if (printer != null) {
            try {
                val lineApi = printer.lineApi()
                // Each copy is written on the same LineApi. A count of 2 gives two printSingleGift
                // calls, then one autoOut.
                for (i in 0 until nbTicket) {
                    manager.printSingleGift(lineApi, tbEntete, tbInfos, tbCorps1, pied, enteteVente)
                }
                lineApi.autoOut()
            } catch (e: SdkException) {
                // An SdkException stops the loop and skips autoOut. Only SdkException is caught.
                manager.showMessage("❌ Erreur impression: ${e.message}")
                e.printStackTrace()
            }
        } else {
            // A null printer only produces this message.
            manager.showMessage("❌ Impossible de connecter l'imprimante")
        }
    }
}
