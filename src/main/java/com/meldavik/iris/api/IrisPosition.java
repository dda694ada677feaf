/*
 * Holds pupil and iris circle geometry as public int fields, each zero until assigned. toString
 * prints all six values on one line.
 */
package com.meldavik.iris.api;

/**
 * Eye location information 
 */
public class IrisPosition {
    public int pupilCenterX;
    public int pupilCenterY;
    public int pupilRadius;
    public int centerX;
    public int centerY;
    public int radius;

    @Override
    public String toString() {
        return "IrisPosition{" +
                "pupilCenterX=" + pupilCenterX +
                ", pupilCenterY=" + pupilCenterY +
                ", pupilRadius=" + pupilRadius +
                ", centerX=" + centerX +
                ", centerY=" + centerY +
                ", radius=" + radius +
                '}';
    }
}
