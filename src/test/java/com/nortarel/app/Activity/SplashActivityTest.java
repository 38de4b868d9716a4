/*
 * Checks where the launcher sends the user: with nothing stored it forwards to MainActivity, and
 * once logIn has stored a customer it forwards to HomeActivity, read from the component of the
 * next started activity.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;

import com.nortarel.app.TestSupport;

import org.junit.Test;

public class SplashActivityTest extends TestSupport {

    @Test
    public void launcherReachesLoginOnAFreshInstall() {
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void launcherReachesHomeWithACustomerStored() {
        // logIn runs before start so that the stored customer already exists when the splash picks
        // its next screen.
        logIn();
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(HomeActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
    }
}
