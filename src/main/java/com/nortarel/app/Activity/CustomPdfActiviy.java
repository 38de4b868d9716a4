package com.nortarel.app.Activity;

import android.os.Bundle;

import com.nortarel.app.Library.Utility;
import com.pspdfkit.ui.PdfActivity;

import java.io.File;

/**
 * Shows a purchased PDF that LibraryAdapter has decrypted to a cache file. Like the video player
 * it blocks screenshots, and the decrypted copy is deleted when the screen closes, so only the
 * encrypted download stays on the device.
 */
public class CustomPdfActiviy extends PdfActivity {
    Utility utility = new Utility(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utility.preventScreenShot();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        new File(getIntent().getData().getPath()).delete();
    }
}
