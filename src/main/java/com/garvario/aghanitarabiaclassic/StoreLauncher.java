package com.garvario.aghanitarabiaclassic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store links for Market60519. The store is told from the device: Amazon's on Amazon's own
 * devices, the maker's store on Samsung's, Google Play elsewhere.
 */
class StoreLauncher {
	private static final String DETAILS_PREFIX = "details?";
	private static final String ALTERNATE_STORE_LINK = "samsungapps://ProductDetail/";

	/**
	 * Views uri, or fallbackUrl where no activity takes uri. The context may be the
	 * application's, so the activity gets a task of its own.
	 */
	static void openStoreLink(final Context context, final String uri, final String fallbackUrl) {
		try {
			context.startActivity(viewIntent(uri));
		} catch (final ActivityNotFoundException e) {
			context.startActivity(viewIntent(fallbackUrl));
		}
	}

	private static Intent viewIntent(final String uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	static boolean isAmazonStore() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isAlternateStoreAvailable() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The app id as Amazon's links take it ("android?p=" and the package), from a sublink such as
	 * "details?id=com.example.app"; "" when the sublink names no app.
	 */
	static String extractAppId(final String sublink) {
		final String packageName = packageOf(sublink);
		return packageName.length() > 0 ? "android?p=" + packageName : "";
	}

	/**
	 * The alternate store's link to the sublink's app, or null when the sublink names no app or
	 * no activity takes the link.
	 */
	static String resolveAlternateId(final Context context, final String sublink) {
		final String packageName = packageOf(sublink);
		if (packageName.length() == 0) return null;
		final String link = ALTERNATE_STORE_LINK + packageName;
		return viewIntent(link).resolveActivity(context.getPackageManager()) != null ? link : null;
	}

	private static String packageOf(final String sublink) {
		if (sublink == null || !sublink.startsWith(DETAILS_PREFIX)) return "";
		for (final String parameter : sublink.substring(DETAILS_PREFIX.length()).split("&")) {
			if (parameter.startsWith("id=")) return parameter.substring("id=".length());
		}
		return "";
	}
}
