// Stand-in for the Appnext ad SDK, which no package registry serves: it has only the members
// that MainActivity calls, shows no ad and only logs.
package com.appnext.appnextsdk;

import android.content.Context;
import android.util.Log;

public class Appnext {

	private String appID;

	public Appnext(Context context) {
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void showBubble() {
		Log.i("Appnext", "ad bubble for app id " + appID + " (stand-in: no ad is shown)");
	}
}
