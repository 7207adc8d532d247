// Stand-in for ML Kit's InputImage (on-device ML Kit can't run on a JVM): holds the bitmap that
// the Tesseract-backed TextRecognizer stand-in reads.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The rotation is taken as 0: the plugin passes only upright bitmaps. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
