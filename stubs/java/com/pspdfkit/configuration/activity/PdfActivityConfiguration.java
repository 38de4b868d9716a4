/*
 * A plain stand-in for the PSPDFKit PDF renderer, which is not served by any registry reached
 * here. It has only the members the app calls.
 */
package com.pspdfkit.configuration.activity;

import android.content.Context;

import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.sharing.ShareFeatures;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * What PdfActivity is told to look like. The stand-in viewer uses the theme, the background
 * colour and the title; it draws no pages and has no annotations, bookmarks, copying, editing,
 * forms, search, printing, outline, document info or sharing, so the settings about those change
 * nothing.
 */
public class PdfActivityConfiguration implements Serializable {
    private int theme;
    private int backgroundColor;
    private String title;

    public int getTheme() {
        return theme;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private PdfActivityConfiguration configuration = new PdfActivityConfiguration();

        public Builder(Context context) {
        }

        public Builder firstPageAlwaysSingle(boolean firstPageAlwaysSingle) {
            return this;
        }

        public Builder restoreLastViewedPage(boolean restoreLastViewedPage) {
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            configuration.backgroundColor = backgroundColor;
            return this;
        }

        public Builder theme(int theme) {
            configuration.theme = theme;
            return this;
        }

        public Builder title(String title) {
            configuration.title = title;
            return this;
        }

        public Builder hideDocumentTitleOverlay() {
            return this;
        }

        public Builder scrollDirection(PageScrollDirection scrollDirection) {
            return this;
        }

        public Builder layoutMode(PageLayoutMode layoutMode) {
            return this;
        }

        public Builder disableAnnotationEditing() {
            return this;
        }

        public Builder disableAnnotationList() {
            return this;
        }

        public Builder disableBookmarkEditing() {
            return this;
        }

        public Builder disableBookmarkList() {
            return this;
        }

        public Builder disableCopyPaste() {
            return this;
        }

        public Builder disableDocumentEditor() {
            return this;
        }

        public Builder disableDocumentInfoView() {
            return this;
        }

        public Builder disableFormEditing() {
            return this;
        }

        public Builder disableSearch() {
            return this;
        }

        public Builder disablePrinting() {
            return this;
        }

        public Builder disableOutline() {
            return this;
        }

        public Builder setEnabledShareFeatures(EnumSet<ShareFeatures> shareFeatures) {
            return this;
        }

        public PdfActivityConfiguration build() {
            return configuration;
        }
    }
}
