/*
 * Stand-in for ML Kit's Barcode, as the ZXing-backed BarcodeScanner stand-in reports it: the code's
 * payload bytes.
 */
package com.google.mlkit.vision.barcode.common;

/**
 * Keeps only the raw bytes, unlike ML Kit's Barcode, which also gives format and values.
 */
public class Barcode {
    private final byte[] rawBytes;

    public Barcode(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }
}
