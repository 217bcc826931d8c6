/*
 * Tags each result with which analyzer, barcode or text, produced it.
 */
package com.ralronia.firebasemlscanner.processing;

public enum Source {
    QrCode,
    Ocr
}
