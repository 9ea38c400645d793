/*
 * Stand-in for MPAndroidChart 2.x's XAxis (not served by any registry here): where the x labels
 * go. Only BOTTOM is offered, and LineChart draws the x labels along the bottom.
 */
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition { BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
