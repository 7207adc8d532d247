// Stand-in for ML Kit's Latin text recognizer options: TextRecognition reads with Tesseract's
// "eng" model for these.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
