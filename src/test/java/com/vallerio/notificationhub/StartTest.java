/*
 * Checks app start. The splash screen chooses onboarding or the main screen from the
 * PREF_ONBOARDING preference, and the application object starts an analytics session.
 * nextAfterSplash builds a fresh splash every time and polls until the splash starts something.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.vallerio.notificationhub.onboard.OnboardActivity;
import com.vallerio.notificationhub.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private String nextAfterSplash() throws Exception {
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it consumed.
        Fixtures.await(() -> (next[0] = splash.getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void splashOpensOnboardingOnFirstRunThenMain() throws Exception {
        assertEquals(OnboardActivity.class.getName(), nextAfterSplash());
        // Setting the flag to false sends the next splash to the main screen.
        new PreferenceHelper().putBooleanPref(Fixtures.ctx(), "PREF_ONBOARDING", false);
        assertEquals(MainActivity.class.getName(), nextAfterSplash());
    }

    @Test
    public void applicationStartsAnalyticsAgent() {
        assertTrue(FlurryAgent.isSessionActive());
    }
}
