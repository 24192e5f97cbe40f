/*
 * Checks under Robolectric that the main screen starts: once the services are provided, the built
 * activity must be the one held in the static instance and must have inflated the main layout.
 */
package com.taldavan.circuitsafari;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    @Before
    public void setUp() {
        AndroidRuntime.provideServices();
    }

    @Test
    public void startsAsTheMainScreen() {
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        assertSame(activity, FullscreenActivity.instance);
        assertNotNull(activity.findViewById(R.id.main_layout));
    }
}
