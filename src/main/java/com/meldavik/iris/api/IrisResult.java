/*
 * Mutable holder for per-eye analysis output: an image, a quality score, a diameter and an area
 * for each of the left and right eyes, plus one image type. Every field starts as null or zero
 * until its setter runs.
 */
package com.meldavik.iris.api;

/**
 * the result of after image analyze .
 */
public class IrisResult {
    private byte[] leftImage;
    private int leftQualityScore;
    private int leftDiameter;
    private int leftArea;
    private byte[] rightImage;
    private int rightQualityScore;
    private int rightDiameter;
    private int rightArea;
    /**
     * Set and read through setImageType and getImageType, which drop the m prefix. toString leaves
     * it out.
     */
    private int mImageType;

    public byte[] getLeftImage() {
        return leftImage;
    }

    /**
     * Stores the caller's array reference without copying it, so later changes to that array show
     * through getLeftImage. The same holds for setRightImage.
     */
    public void setLeftImage(byte[] leftImage) {
        this.leftImage = leftImage;
    }

    public int getLeftQualityScore() {
        return leftQualityScore;
    }

    public void setLeftQualityScore(int leftQualityScore) {
        this.leftQualityScore = leftQualityScore;
    }

    public int getLeftDiameter() {
        return leftDiameter;
    }

    public void setLeftDiameter(int leftDiameter) {
        this.leftDiameter = leftDiameter;
    }

    public int getLeftArea() {
        return leftArea;
    }

    public void setLeftArea(int leftArea) {
        this.leftArea = leftArea;
    }

    public byte[] getRightImage() {
        return rightImage;
    }

    public void setRightImage(byte[] rightImage) {
        this.rightImage = rightImage;
    }

    public int getRightQualityScore() {
        return rightQualityScore;
    }

    public void setRightQualityScore(int rightQualityScore) {
        this.rightQualityScore = rightQualityScore;
    }

    public int getRightDiameter() {
        return rightDiameter;
    }

    public void setRightDiameter(int rightDiameter) {
        this.rightDiameter = rightDiameter;
    }

    public int getRightArea() {
        return rightArea;
    }

    public void setRightArea(int rightArea) {
        this.rightArea = rightArea;
    }

    public int getImageType() {
        return mImageType;
    }

    public void setImageType(int imageType) {
        mImageType = imageType;
    }

    @Override
    public String toString() {
        // Prints only the numbers, omitting both images and the image type. The widths pad but
        // never truncate: a score of 7 prints as " 7", and 100 prints as "100".
        return String.format("L = [QualityScore: %2d, Diameter: %3d, area: %3d]\nR = [QualityScore: %2d, Diameter: %3d, area: %3d]", leftQualityScore, leftDiameter, leftArea, rightQualityScore, rightDiameter, rightArea);
    }
}
