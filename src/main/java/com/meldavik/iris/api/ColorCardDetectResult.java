package com.meldavik.iris.api;

/**
 * Result of detectColorCard: the card's score and the frame as an 8-bit BMP.
 */
public class ColorCardDetectResult {
    private int score;
    private byte[] image;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
