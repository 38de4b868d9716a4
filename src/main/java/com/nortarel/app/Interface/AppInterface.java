package com.nortarel.app.Interface;

/**
 * Implemented by HomeActivity and handed to the Profile tab, whose logout button calls it.
 */
public interface AppInterface {
    void logout();
}
