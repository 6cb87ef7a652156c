/*
 * Checks which store link Market60519.runIntent opens under Robolectric. It opens a market link by
 * default, an http Play web link when only an http browser can take VIEW intents, and an amzn link
 * on an Amazon device. It also checks that StoreLauncher.extractAppId gives an empty id for a
 * developer sublink. Each link test reads back the next activity the application started.
 */
package com.garvario.aghanitarabiaclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Market60519Test {
	private final Application app = RuntimeEnvironment.getApplication();

	private Uri openedLink() {
		// Starts the store intent on the application, then pulls the started intent from the
		// shadow's queue, asserts it is a VIEW intent and hands back its data URI.
		new Market60519().runIntent(app);
		final Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getData();
	}

	@Test
	public void plainDeviceOpensPlayStore() {
		assertEquals("market://details?id=com.garvario.aghanitarabiaclassic", openedLink().toString());
	}

	@Test
	public void webFallbackWhereNoActivityTakesMarketLinks() {
		// With activity checking on, Robolectric throws instead of recording the start when no
		// registered activity resolves the intent, so the market link has no handler here.
		shadowOf(app).checkActivities(true);
		final ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit activity resolution needs CATEGORY_DEFAULT in the filter; without it the
		// browser would not match the http link either.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		assertEquals("http://play.google.com/store/apps/details?id=com.garvario.aghanitarabiaclassic",
				openedLink().toString());
	}

	@Test
	public void amazonDeviceOpensAmazonStore() {
		// Robolectric resets this shadowed Build field between tests, so the Amazon manufacturer
		// does not leak into the other cases.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=com.garvario.aghanitarabiaclassic", openedLink().toString());
	}

	@Test
	public void sublinkThatNamesNoAppGivesNoAppId() {
		assertEquals("", StoreLauncher.extractAppId("developer?id=Garvario"));
	}
}
