// Stand-in for the app's bundled barcode-scanner activity (its source is not in the tree).
// What it really does here: there is no camera preview. The camera frame is a picture file whose
// path is the system property "lanvivan.camera". On create it decodes that picture with
// android.graphics.BitmapFactory (decodeStream) and the zxing core library (MultiFormatReader), answers
// RESULT_OK with the text in the "SCAN_RESULT" extra, and finishes at once. With no property, no
// readable picture, or no barcode in it, it answers RESULT_CANCELED and finishes.
package ru.lanvivan.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
    private static final String TAG = "CaptureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decodeCameraFrame(System.getProperty("lanvivan.camera"));
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent("ru.lanvivan.zxing.client.android.SCAN");
            result.putExtra("SCAN_RESULT", text);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private static String decodeCameraFrame(String path) {
        if (path == null || path.isEmpty()) {
            Log.d(TAG, "no camera frame");
            return null;
        }
        Bitmap frame = readPicture(path);
        if (frame == null) {
            Log.d(TAG, "camera frame not readable: " + path);
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new MultiFormatReader().decode(image);
            Log.d(TAG, "decoded " + result.getBarcodeFormat() + ": " + result.getText());
            return result.getText();
        } catch (ReaderException e) {
            Log.d(TAG, "no barcode in camera frame: " + e);
            return null;
        }
    }

    // The stream is opened here rather than with BitmapFactory.decodeFile, whose own file handling
    // fails under the JVM test host.
    private static Bitmap readPicture(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
