/*
 * Stand-in for ML Kit's InputImage: ML Kit's recognizers are native Android libraries that cannot
 * load on a JVM. It keeps a YUV_420_888 frame's luminance plane, turned upright by its rotation, for
 * the barcode (ZXing) and text (tesseract) stand-ins beside it.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    private final int width;
    private final int height;
    private final byte[] luminance;

    private InputImage(int width, int height, byte[] luminance) {
        this.width = width;
        this.height = height;
        this.luminance = luminance;
    }

    /**
     * Copies only the luminance plane and turns it upright here, whereas ML Kit's InputImage keeps
     * the whole image and passes its rotation on to the detector.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        int w = image.getWidth(), h = image.getHeight(), turns = rotationDegrees / 90 % 4;
        int upWidth = turns % 2 == 0 ? w : h, upHeight = turns % 2 == 0 ? h : w;
        byte[] upright = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ux = turns == 0 ? x : turns == 1 ? h - 1 - y : turns == 2 ? w - 1 - x : y;
                int uy = turns == 0 ? y : turns == 1 ? x : turns == 2 ? h - 1 - y : w - 1 - x;
                upright[uy * upWidth + ux] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
        return new InputImage(upWidth, upHeight, upright);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The upright frame's grey values, row by row. */
    public byte[] getLuminance() {
        return luminance;
    }
}
