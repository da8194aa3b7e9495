/*
 * Checks that CloudClipboardConfig's static helpers store a string and a boolean preference, read
 * them back, and that reset removes both.
 */
package com.melvonex.cloudclipboard.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudClipboardConfigTest {

	@Test
	public void keepsPreferencesUntilReset() {
		Context context = RuntimeEnvironment.getApplication();
		CloudClipboardConfig.setStringPreference(context, CloudClipboardConfig.USERNAME, "me");
		CloudClipboardConfig.setBooleanPreference(context, CloudClipboardConfig.ENABLE_ON_BOOT, true);
		assertEquals("me", CloudClipboardConfig.getStringPreference(
				context, CloudClipboardConfig.USERNAME, null));
		assertTrue(CloudClipboardConfig.getBooleanPreference(
				context, CloudClipboardConfig.ENABLE_ON_BOOT, false));

		// After reset, each getter returns the default it is passed (null and false). That is how
		// the two assertions below show the stored values are gone.
		CloudClipboardConfig.reset(context);
		assertNull(CloudClipboardConfig.getStringPreference(
				context, CloudClipboardConfig.USERNAME, null));
		assertFalse(CloudClipboardConfig.getBooleanPreference(
				context, CloudClipboardConfig.ENABLE_ON_BOOT, false));
	}
}
