// Stand-in for ML Kit's Chinese text recognizer options: TextRecognition reads with Tesseract's
// "chi_sim" model for these.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
