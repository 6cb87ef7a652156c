/*
 * Opens a store page named by the Market60519_sublink string resource, choosing the Amazon store,
 * an alternate store or Google Play; each branch passes StoreLauncher.openStoreLink a primary link
 * and a web fallback.
 */
package com.garvario.aghanitarabiaclassic;

import android.content.Context;
import android.widget.Toast;

public class Market60519 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market60519_sublink);
		if (StoreLauncher.isAmazonStore()) {
			String appId = StoreLauncher.extractAppId(sublink);
			// An empty extracted id shows a short toast instead of opening a link.
			if (appId.length() > 0) {
				StoreLauncher.openStoreLink(
					context,
					"amzn://apps/" + appId,
					"http://www.amazon.com/gp/mas/dl/" + appId
				);
			} else {
				Toast.makeText(
					context,
					R.string.unable_to_open_market_link,
					Toast.LENGTH_SHORT
				).show();
			}
		} else if (StoreLauncher.isAlternateStoreAvailable()) {
			String storeId = StoreLauncher.resolveAlternateId(context, sublink);
			// A null or empty id opens nothing and shows no message.
			if (storeId != null && !storeId.equals("")) {
				StoreLauncher.openStoreLink(context, storeId, storeId);
			}
		} else {
			// App and developer links live under /store/apps/ on the web fallback
			StoreLauncher.openStoreLink(
				context,
				"market://" + sublink,
				(sublink.startsWith("details?") || sublink.startsWith("developer?") ?
					"http://play.google.com/store/apps/" :
					"http://play.google.com/store/"
				) + sublink
			);
		}
	}
}
