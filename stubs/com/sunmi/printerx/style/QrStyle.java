/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;

public class QrStyle {
    private Align align = Align.LEFT;
    private int dot = 4;

    private QrStyle() {
    }

    public static QrStyle getStyle() {
        return new QrStyle();
    }

    public QrStyle setAlign(Align align) {
        this.align = align;
        return this;
    }

    public QrStyle setDot(int dot) {
        this.dot = dot;
        return this;
    }

    @Override
    public String toString() {
        return align + " QR point " + dot;
    }
}
