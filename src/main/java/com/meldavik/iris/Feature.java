package com.meldavik.iris;

/**
 * Source of iris feature data.
 */
public interface Feature {
    /**
     * Implementations decide the array's length and whether it is shared.
     */
    public byte[] getIrisFeature();
}
