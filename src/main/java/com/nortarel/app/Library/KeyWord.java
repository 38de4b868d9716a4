package com.nortarel.app.Library;

/**
 * Keys and fixed values shared by the screens.
 */
public class KeyWord {
    /**
     * Keys of the map returned by Utility.getScreenRes, in pixels.
     */
    public static final String SCREEN_WIDTH = "screen_width";
    public static final String SCREEN_HEIGHT = "screen_height";

    /**
     * Values of the "sortBy" query of the product list endpoints (bestSellingProduct,
     * getLatestProduct, featuredProducts, allProducts).
     */
    public static class SearcKeyword {
        /** Newest first, the default order. */
        public static final String LATEST = "latest";
        /** Oldest first. */
        public static final String OLDEST = "oldest";
        /** Name A to Z. */
        public static final String NAME_ASC = "name_asc";
        /** Name Z to A. */
        public static final String NAME_DESC = "name_desc";
        /** Cheapest first. */
        public static final String PRICE_LOWEST = "price_lowest";
        /** Most expensive first. */
        public static final String PRICE_HIGHEST = "price_highest";
    }
}
