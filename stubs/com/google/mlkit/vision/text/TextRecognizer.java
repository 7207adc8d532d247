// Stand-in for ML Kit's TextRecognizer: runs Debian's tesseract command on the image, in the
// language its options chose, and turns its TSV output into Text lines with their pixel boxes.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private final String language;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        // Unlike ML Kit, which runs an on-device model, each call here writes the bitmap to a
        // temporary PNG and starts a tesseract process, on this recognizer's single worker thread,
        // so images are read one at a time in call order.
        return Tasks.call(executor, () -> recognize(bitmap));
    }

    public void close() {
        executor.shutdownNow();
    }

    private Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("OCR_IMAGE_ENCODE_FAILED");
            }
            ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language, "tsv");
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv;
            try (InputStream in = process.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                tsv = bytes.toString(StandardCharsets.UTF_8);
            }
            // A nonzero tesseract exit fails the task with an IOException, and stderr is
            // discarded, so the task carries no detail of the failure.
            if (process.waitFor() != 0) throw new IOException("OCR_ENGINE_FAILED");
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    /**
     * TSV columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
     * Level 4 rows give each line's box and level 5 rows its words.
     */
    private static Text parse(String tsv) {
        Map<String, Rect> boxes = new LinkedHashMap<>();
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        Map<String, List<String>> blockLines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !cells[0].matches("[45]")) continue;
            String block = cells[2];
            String line = block + "/" + cells[3] + "/" + cells[4];
            if (cells[0].equals("4")) {
                int left = Integer.parseInt(cells[6]), top = Integer.parseInt(cells[7]);
                boxes.put(line, new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9])));
                blockLines.computeIfAbsent(block, key -> new ArrayList<>()).add(line);
            } else if (!cells[11].trim().isEmpty()) {
                StringBuilder text = texts.computeIfAbsent(line, key -> new StringBuilder());
                if (text.length() > 0) text.append(' ');
                text.append(cells[11].trim());
            }
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (List<String> lineKeys : blockLines.values()) {
            List<Text.Line> lines = new ArrayList<>();
            for (String key : lineKeys) {
                if (texts.containsKey(key)) lines.add(new Text.Line(texts.get(key).toString(), boxes.get(key)));
            }
            if (!lines.isEmpty()) blocks.add(new Text.TextBlock(lines));
        }
        return new Text(blocks);
    }
}
