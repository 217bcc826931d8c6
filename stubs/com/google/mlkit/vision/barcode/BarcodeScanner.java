/*
 * Stand-in for ML Kit's BarcodeScanner: its native library cannot load on a JVM, so ZXing decodes the
 * frame, in every format it reads, off the main thread; the Task's listeners run on the main thread.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanner {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(WORKER, () -> {
            int w = image.getWidth(), h = image.getHeight();
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image.getLuminance(), w, h, 0, 0, w, h, false)));
            try {
                // Returns at most one code, since MultiFormatReader decodes a single result per
                // frame, unlike ML Kit's scanner, which reports every barcode it finds in the
                // frame.
                return Collections.singletonList(new Barcode(payload(new MultiFormatReader().decode(bitmap))));
            } catch (NotFoundException e) {
                return Collections.emptyList();
            }
        });
    }

    /** Byte-mode codes keep their bytes as they are; the others give their decoded text. */
    @SuppressWarnings("unchecked")
    private static byte[] payload(Result result) {
        List<byte[]> segments = result.getResultMetadata() == null ? null
                : (List<byte[]>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments == null) {
            return result.getText().getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        segments.forEach(bytes::writeBytes);
        return bytes.toByteArray();
    }
}
