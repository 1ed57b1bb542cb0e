/*
 * Wraps a lambda as a Function1 and forwards the printer, null included, unchanged.
 */
package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk

internal class PrinterAvailableCallback(private val callback: (PrinterSdk.Printer?) -> Unit) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        callback(printer)
    }
}
