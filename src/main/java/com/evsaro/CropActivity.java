package com.evsaro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.InputStream;

/**
 * Crops the centre of the image at the intent's Uri to the aspect of the tapped photo slot,
 * scales it to the slot's size and leaves it in AdManager.bitmap.
 */
public class CropActivity extends Activity {

    AdManager config = AdManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap source = null;
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            source = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
        } else {
            config.bitmap = crop(source, config.defaultWidth, config.defaultHeight);
            setResult(RESULT_OK);
        }
        finish();
    }

    static Bitmap crop(Bitmap source, int width, int height) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Keep the full height when the source is wider than the slot, else the full width.
        int cropWidth = w;
        int cropHeight = h;
        if ((long) w * height > (long) h * width) {
            cropWidth = Math.max(1, h * width / height);
        } else {
            cropHeight = Math.max(1, w * height / width);
        }
        Bitmap cropped = Bitmap.createBitmap(source, (w - cropWidth) / 2, (h - cropHeight) / 2, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }
}
