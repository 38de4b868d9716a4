/*
 * A plain stand-in for the PSPDFKit PDF renderer, which is not served by any registry reached
 * here. It has only the members the app calls.
 */
package com.pspdfkit.configuration.sharing;

import java.util.EnumSet;

/**
 * Ways of sharing a document. The stand-in offers none.
 */
public enum ShareFeatures {
    ;

    public static EnumSet<ShareFeatures> none() {
        return EnumSet.noneOf(ShareFeatures.class);
    }
}
