/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.printerx.api;

import android.util.Log;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.enums.Command;

/** The segment display: commands and texts are written to the log. */
public class LcdApi {
    public void config(Command command) {
        Log.i(PrinterSdk.TAG, "[AFFICHEUR " + command + "]");
    }

    public void showDigital(String text) {
        Log.i(PrinterSdk.TAG, "[AFFICHEUR] " + text);
    }
}
