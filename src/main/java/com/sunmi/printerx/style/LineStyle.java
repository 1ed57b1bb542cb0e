/*
 * Describes how a line is laid out for printing. Callers get an instance from getStyle, chain
 * setters, then call format to turn the settings into a Format.
 */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.RenderColor;
import com.sunmi.printerx.enums.Rotate;
import com.sunmi.render.format.Format;

public class LineStyle extends BaseStyle {

    /**
     * Holds the ordinal of the chosen Rotate constant and stays 0 until setRotate is called, so
     * reordering the Rotate constants changes the value that is sent.
     */
    private int rotate;

    private LineStyle() {
    }

    public static LineStyle getStyle() {
        return new LineStyle();
    }

    @Override
    public Format format() {
        // Builds the format from the base settings first and only adds rotation on top of them.
        Format format = super.format();
        format.rotate = rotate;
        return format;
    }

    public LineStyle setRotate(Rotate rotate) {
        this.rotate = rotate.ordinal();
        return this;
    }


    /**
     * This override and the ones below only narrow the return type, so a chain of calls can still
     * reach setRotate.
     */
    @Override
    public LineStyle setHeight(int val) {
        super.setHeight(val);
        return this;
    }

    @Override
    public LineStyle setRenderColor(RenderColor renderColor) {
        super.setRenderColor(renderColor);
        return this;
    }

    @Override
    public LineStyle setAlign(Align align) {
        super.setAlign(align);
        return this;
    }

    @Override
    public LineStyle setWidth(int val) {
        super.setWidth(val);
        return this;
    }

    @Override
    public LineStyle setPosX(int val) {
        super.setPosX(val);
        return this;
    }

}
