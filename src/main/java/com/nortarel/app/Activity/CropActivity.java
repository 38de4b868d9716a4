package com.nortarel.app.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops a profile picture. SettingsActivity opens it for a result with the picture's Uri as text
 * under "image". "Crop" cuts the largest centred square out of the picture, writes it as a JPEG in
 * the cache folder and returns that file's Uri as text under "data" with RESULT_OK; SettingsActivity
 * reads it back through the content resolver and uploads it.
 */
public class CropActivity extends AppCompatActivity {
    /**
     * Longest side the picture is decoded at; a camera photo is read at a power-of-two fraction of
     * its size until it fits.
     */
    private static final int MAX_SIDE = 2048;
    Utility utility = new Utility(this);
    ImageView ivBack, ivImage;
    TextView tvTitle;
    Button btnCrop, btnCancel;
    Bitmap bitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        ivBack = findViewById(R.id.iv_back);
        ivImage = findViewById(R.id.iv_image);
        tvTitle = findViewById(R.id.tv_title);
        btnCrop = findViewById(R.id.btn_crop);
        btnCancel = findViewById(R.id.btn_cancel);
        utility.setFonts(new View[]{tvTitle, btnCrop, btnCancel});

        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        ivBack.setOnClickListener(cancel);
        btnCancel.setOnClickListener(cancel);

        try {
            bitmap = loadBitmap(Uri.parse(getIntent().getStringExtra("image")));
        } catch (Exception e) {
            utility.logger(e.toString());
        }
        if (bitmap == null) {
            utility.showToast("Can't Load Image");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ivImage.setImageBitmap(bitmap);

        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndReturn();
            }
        });
    }

    private Bitmap loadBitmap(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, bounds);
        in.close();
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = getContentResolver().openInputStream(uri);
        Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return decoded;
    }

    private void cropAndReturn() {
        try {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int x = (bitmap.getWidth() - side) / 2;
            int y = (bitmap.getHeight() - side) / 2;
            Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, side, side);

            File file = new File(getCacheDir(), "crop.jpg");
            FileOutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            Intent intent = new Intent();
            intent.putExtra("data", Uri.fromFile(file).toString());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            utility.logger(e.toString());
            utility.showToast("Can't Crop Image");
        }
    }
}
