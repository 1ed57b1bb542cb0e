/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.render.format;

/** A line style as the printer reads it: enums as their ordinals, -1 for none. */
public class Format {
    public int align;
    public int width;
    public int height;
    public int posX;
    public int renderColor = -1;
    public int rotate;
}
