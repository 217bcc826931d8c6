/*
 * Stand-in for ML Kit's BarcodeScanning: its scanner is a native Android library that cannot load on
 * a JVM; this one hands out the ZXing-backed BarcodeScanner beside it.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
