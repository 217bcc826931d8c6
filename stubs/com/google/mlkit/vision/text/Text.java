/*
 * Stand-in for ML Kit's Text: the blocks, lines and words that the tesseract-backed TextRecognizer
 * stand-in read.
 */
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Elements hold only their text; ML Kit's also carry bounding boxes and corner points.
 */
public class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;

        Element(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
