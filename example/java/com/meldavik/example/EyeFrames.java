package com.meldavik.example;

/**
 * Draws the camera frames of the example: a grey ground with eyes, each a dark pupil inside an
 * iris ring whose pattern of sectors and bands follows its seed. A frame is YUV420 semi-planar,
 * width * height grey bytes then width * height / 2 neutral chroma bytes.
 */
public class EyeFrames {

    public static final int GROUND = 200;
    public static final int PUPIL = 20;

    /**
     * An eye centred at (x, y), with pupil and iris radii and the seed of its iris pattern.
     */
    public static int[] eye(int x, int y, int pupilRadius, int irisRadius, int seed) {
        return new int[]{x, y, pupilRadius, irisRadius, seed};
    }

    public static byte[] frame(int width, int height, int[]... eyes) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) GROUND);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int[] eye : eyes) {
            int cx = eye[0], cy = eye[1], pupil = eye[2], iris = eye[3];
            for (int y = Math.max(0, cy - iris); y <= Math.min(height - 1, cy + iris); y++) {
                for (int x = Math.max(0, cx - iris); x <= Math.min(width - 1, cx + iris); x++) {
                    double r = Math.hypot(x - cx, y - cy);
                    if (r > iris) continue;
                    int grey = PUPIL;
                    if (r > pupil) {
                        int sector = (int) ((Math.atan2(y - cy, x - cx) + Math.PI) / (2 * Math.PI) * 32) % 32;
                        int band = Math.min(3, (int) ((r - pupil) * 4 / (iris - pupil)));
                        int hash = eye[4] * 0x9E3779B1 ^ sector * 0x85EBCA6B ^ band * 0xC2B2AE35;
                        hash = (hash ^ (hash >>> 16)) * 0x7FEB352D;
                        hash = (hash ^ (hash >>> 15)) * 0x846CA68B;
                        grey = 70 + Math.floorMod(hash ^ (hash >>> 16), 61);
                    }
                    frame[y * width + x] = (byte) grey;
                }
            }
        }
        return frame;
    }
}
