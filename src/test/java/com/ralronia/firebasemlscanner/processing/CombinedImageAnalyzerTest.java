/*
 * Robolectric tests for CombinedImageAnalyzer that pass it mocked CameraX frames built from
 * synthetic pictures: a QR code made by ZXing and words drawn with AWT. Each picture is copied
 * into a padded luminance plane. Each test calls analyze and then runs the main looper until the
 * analyzer closes the frame, because results arrive there asynchronously. The listener collects
 * "source data" strings in reported. The tests fix four behaviours: a QR code is reported as JSON
 * with its text under "data"; OCR waits 750 ms after the analyzer is made; an empty reading
 * reports nothing; and results are dropped while the analyzer is paused. frame, qrCode, SLIP and
 * idleUntil are public so that MainActivityTest can reuse them.
 */
package com.ralronia.firebasemlscanner.processing;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CombinedImageAnalyzerTest {
    /**
     * Text encoded in every test QR code and expected back inside the reported JSON.
     */
    public static final String SLIP = "SPC\n0200\n1\nCH4431999123000889012";
    private final List<String> reported = new ArrayList<>();
    private CombinedImageAnalyzer analyzer;

    @Before
    public void setUp() {
        analyzer = new CombinedImageAnalyzer();
        // framesWithoutResultAreOnlyClosed calls setUp a second time to get a fresh analyzer whose
        // OCR wait has just begun, while reported keeps collecting across both analyzers.
        analyzer.setDetectedEventListener((source, data) -> reported.add(source + " " + data));
    }

    @Test
    public void frameWithQrCodeIsReportedAsItsText() throws Exception {
        analyzeUntilClosed(frame(qrCode(), 0));

        assertEquals(List.of("QrCode " + new JSONObject().put("data", SLIP)), reported);
    }

    @Test
    public void frameWithWordsIsReadAfter750Ms() throws Exception {
        // Sleeping past 750 ms lets the analyzer made in setUp run OCR on this frame.
        Thread.sleep(800);
        // As a back camera gives it: the sensor is turned, the frame's rotation turns it upright.
        analyzeUntilClosed(frame(words("Konto Betrag", true), 90));

        // Both words are drawn on one baseline, so they are expected as two elements of a single
        // line in a single block.
        assertEquals(List.of("Ocr {\"blocks\":[{\"lines\":[{\"elements\":"
                + "[{\"text\":\"Konto\"},{\"text\":\"Betrag\"}]}]}]}"), reported);
    }

    @Test
    public void framesWithoutResultAreOnlyClosed() throws Exception {
        Thread.sleep(800);
        // After the wait OCR does run on this blank frame, but it finds no words, and that must
        // report nothing.
        analyzeUntilClosed(frame(words("", false), 0));
        // Built now but analyzed below by a fresh analyzer that is still inside its 750 ms wait.
        ImageProxy early = frame(words("Konto Betrag", false), 0);
        // A new analyzer runs no OCR within 750 ms of its start.
        setUp();
        analyzeUntilClosed(early);

        assertEquals(List.of(), reported);
    }

    @Test
    public void pausedAnalyzerDropsResultsUntilResumed() throws Exception {
        analyzer.pause();
        analyzeUntilClosed(frame(qrCode(), 0));
        analyzer.resume();
        // This frame's work starts while the analyzer is resumed, and the pause comes before the
        // looper delivers its result, so that late result must be dropped too.
        ImageProxy inFlight = frame(qrCode(), 0);
        analyzer.analyze(inFlight);
        analyzer.pause();
        idleUntilClosed(inFlight);
        assertEquals(List.of(), reported);

        analyzer.resume();
        analyzeUntilClosed(frame(qrCode(), 0));
        // After resuming, an equal frame is reported again, which shows that the earlier pause
        // left no lasting block.
        assertEquals(1, reported.size());
    }

    private void analyzeUntilClosed(ImageProxy frame) throws InterruptedException {
        analyzer.analyze(frame);
        idleUntilClosed(frame);
    }

    private static void idleUntilClosed(ImageProxy frame) throws InterruptedException {
        // Mockito records every call made on the mock, so a close call shows the analyzer is done
        // with the frame; if about 20 s pass without one, verify fails the test.
        idleUntil(() -> mockingDetails(frame).getInvocations().stream()
                .anyMatch(call -> call.getMethod().getName().equals("close")));
        verify(frame).close();
    }

    /** Work runs on other threads and reports on the main thread, as ML Kit and CameraX do. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // 800 rounds of running queued main-thread work and then sleeping 25 ms give background
        // work about 20 s. The final check reports whether the condition held and does not throw.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }

    public static BufferedImage qrCode() throws Exception {
        // The matrix is requested at 240 by 240 so that it maps pixel for pixel onto the picture:
        // set bits become black (0) and clear bits white.
        BitMatrix code = new QRCodeWriter().encode(SLIP, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage picture = new BufferedImage(240, 240, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        return picture;
    }

    /** Black words on white, upright or turned a quarter counter-clockwise. */
    private static BufferedImage words(String text, boolean turned) {
        // A turned picture is 160 wide and 480 tall, so the 480 by 480 fill below covers either
        // shape.
        BufferedImage picture = turned ? new BufferedImage(160, 480, BufferedImage.TYPE_BYTE_GRAY)
                : new BufferedImage(480, 160, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 480);
        if (turned) {
            // Translating to the bottom edge and rotating by minus 90 degrees makes text drawn
            // along x run upward. For example, the baseline start at (40, 95) lands at pixel (95,
            // 440), and InputImage.fromMediaImage at 90 degrees turns that to (39, 95), close to
            // where upright text begins.
            g.translate(0, 480);
            g.rotate(-Math.PI / 2);
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        g.drawString(text, 40, 95);
        return picture;
    }

    /** A YUV_420_888 frame whose rows are padded, as camera frames often are. */
    public static ImageProxy frame(BufferedImage picture, int rotationDegrees) {
        // Each luminance row is followed by 8 bytes of padding, so a 240-pixel row has a stride of
        // 248, and a reader that ignores the row stride would shear the picture.
        int width = picture.getWidth(), height = picture.getHeight(), stride = width + 8;
        // TYPE_BYTE_GRAY stores one byte per pixel with no row padding, so row y starts at y times
        // width.
        byte[] grey = ((DataBufferByte) picture.getRaster().getDataBuffer()).getData();
        byte[] luminance = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(grey, y * width, luminance, y * stride, width);
        }
        // In 4:2:0 each chroma plane holds a quarter of the pixel count. Every entry is the
        // neutral value 128, meaning no colour, and one array serves as both U and V, packed at
        // width/2 per row.
        byte[] chroma = new byte[width * height / 4];
        Arrays.fill(chroma, (byte) 128);
        Image.Plane[] planes = {plane(luminance, stride), plane(chroma, width / 2), plane(chroma, width / 2)};
        Image image = mock(Image.class);
        when(image.getFormat()).thenReturn(ImageFormat.YUV_420_888);
        when(image.getWidth()).thenReturn(width);
        when(image.getHeight()).thenReturn(height);
        when(image.getPlanes()).thenReturn(planes);
        ImageInfo info = mock(ImageInfo.class);
        when(info.getRotationDegrees()).thenReturn(rotationDegrees);
        ImageProxy frame = mock(ImageProxy.class);
        when(frame.getImage()).thenReturn(image);
        when(frame.getImageInfo()).thenReturn(info);
        return frame;
    }

    private static Image.Plane plane(byte[] bytes, int rowStride) {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(bytes));
        when(plane.getRowStride()).thenReturn(rowStride);
        when(plane.getPixelStride()).thenReturn(1);
        return plane;
    }
}
