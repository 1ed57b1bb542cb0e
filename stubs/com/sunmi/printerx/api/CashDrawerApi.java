/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.printerx.api;

import android.util.Log;

import com.sunmi.printerx.PrinterSdk;

/** The cash drawer: opening it is written to the log, then reported to the result. */
public class CashDrawerApi {
    public void open(PrintResult result) {
        Log.i(PrinterSdk.TAG, "[TIROIR OUVERT]");
        result.onResult(0, "ok");
    }
}
