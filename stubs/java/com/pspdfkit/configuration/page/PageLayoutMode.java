/*
 * A plain stand-in for the PSPDFKit PDF renderer, which is not served by any registry reached
 * here. It has only the members the app calls.
 */
package com.pspdfkit.configuration.page;

/**
 * How pages are laid out. The stand-in draws no pages, so it changes nothing.
 */
public enum PageLayoutMode {
    DOUBLE
}
