package com.nortarel.app.Interface;

/**
 * Implemented by ProductListActivity. ProductAdapter calls it after a wishlist or cart change so
 * the list reloads with the server's flags.
 */
public interface FavInterface {
    void refreshFavList();
}
