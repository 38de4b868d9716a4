/*
 * A plain stand-in for the PSPDFKit PDF renderer, which is not served by any registry reached
 * here. It has only the members the app calls.
 */
package com.pspdfkit.ui;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the PDF document that is the intent's data as text: the configured title, the file's name
 * and its number of pages. Android's PdfRenderer needs the native PDF library, which the
 * Robolectric host here lacks, so no page is drawn.
 */
public class PdfActivity extends AppCompatActivity {
    static final String EXTRA_CONFIGURATION = "PdfActivity.configuration";

    // A page object of the page tree ("/Type /Pages" marks the tree's inner nodes).
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PdfActivityConfiguration configuration = (PdfActivityConfiguration) getIntent().getSerializableExtra(EXTRA_CONFIGURATION);
        setTheme(configuration.getTheme());
        super.onCreate(savedInstanceState);

        Uri documentUri = getIntent().getData();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this);
        textView.setBackgroundColor(configuration.getBackgroundColor());
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, padding, padding, padding);
        try {
            textView.setText(configuration.getTitle() + "\n" + documentUri.getLastPathSegment() + "\n" + countPages(documentUri) + " pages");
        } catch (IOException e) {
            textView.setText(documentUri.getLastPathSegment() + " cannot be opened");
        }
        setContentView(textView);
    }

    /**
     * Counts the page objects written out in the file. Pages kept inside compressed object
     * streams are not seen.
     */
    private int countPages(Uri documentUri) throws IOException {
        InputStream input = getContentResolver().openInputStream(documentUri);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } finally {
            input.close();
        }
        Matcher matcher = PAGE.matcher(new String(output.toByteArray(), StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (matcher.find()) {
            pages++;
        }
        return pages;
    }
}
