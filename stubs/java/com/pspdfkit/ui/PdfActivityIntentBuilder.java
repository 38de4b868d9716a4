/*
 * A plain stand-in for the PSPDFKit PDF renderer, which is not served by any registry reached
 * here. It has only the members the app calls.
 */
package com.pspdfkit.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;

/**
 * Builds the intent that opens a document in PdfActivity or a subclass of it. The document's Uri
 * is the intent's data, the configuration an extra.
 */
public class PdfActivityIntentBuilder {
    private Context context;
    private Uri documentUri;
    private PdfActivityConfiguration configuration;
    private Class<? extends PdfActivity> activityClass = PdfActivity.class;

    private PdfActivityIntentBuilder(Context context, Uri documentUri) {
        this.context = context;
        this.documentUri = documentUri;
    }

    public static PdfActivityIntentBuilder fromUri(Context context, Uri documentUri) {
        return new PdfActivityIntentBuilder(context, documentUri);
    }

    public PdfActivityIntentBuilder configuration(PdfActivityConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public PdfActivityIntentBuilder activityClass(Class<? extends PdfActivity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, activityClass);
        intent.setData(documentUri);
        intent.putExtra(PdfActivity.EXTRA_CONFIGURATION, configuration);
        return intent;
    }
}
