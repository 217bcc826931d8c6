/*
 * Stand-in for ML Kit's TextRecognizer: its native library cannot load on a JVM, so Debian's tesseract
 * reads the upright frame, off the main thread; the Task's listeners run on the main thread.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    public Task<Text> process(InputImage image) {
        return Tasks.call(WORKER, () -> {
            // Each frame starts the tesseract program, so the Task fails when that program is
            // missing or exits with a nonzero code, unlike ML Kit, which recognizes text on the
            // device.
            Process tesseract = new ProcessBuilder("tesseract", "stdin", "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream pgm = tesseract.getOutputStream()) {
                pgm.write(("P5\n" + image.getWidth() + " " + image.getHeight() + "\n255\n")
                        .getBytes(StandardCharsets.US_ASCII));
                pgm.write(image.getLuminance());
            }
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract failed with exit code " + tesseract.exitValue());
            }
            return parse(tsv);
        });
    }

    /**
     * Tesseract's TSV has a row a word at level 5, numbered by block, paragraph and line; a block or
     * line starts with its first word, so empty ones are left out.
     */
    static Text parse(String tsv) {
        Text text = new Text();
        String block = null, line = null;
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !f[0].equals("5") || f[11].isBlank()) {
                continue;
            }
            if (!f[2].equals(block)) {
                block = f[2];
                line = null;
                text.blocks.add(new Text.TextBlock());
            }
            Text.TextBlock last = text.blocks.get(text.blocks.size() - 1);
            if (!(f[3] + " " + f[4]).equals(line)) {
                line = f[3] + " " + f[4];
                last.lines.add(new Text.Line());
            }
            last.lines.get(last.lines.size() - 1).elements.add(new Text.Element(f[11].trim()));
        }
        return text;
    }
}
