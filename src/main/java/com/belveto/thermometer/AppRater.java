/*
 * Keeps all its state in the private "apprater" preferences: launch_count and the dontshowagain
 * flag. The dialog's button listeners capture the same prefs and context, so their writes land in
 * that file after app_launched has returned. Once the flag is true, every later call returns at
 * once.
 */
package com.belveto.thermometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	// Counts the launches and, from the LAUNCHES_UNTIL_PROMPT-th on, asks to rate the app, until
	// the user rates it or says never. 'Later' starts the count again.
	public static void app_launched(final Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false))
		{
			return;
		}

		int launchCount = prefs.getInt("launch_count", 0) + 1;
		// The count is saved before the threshold check, so starts that show nothing still count:
		// starts read 1, 2, then 3, and the third prompts. If the dialog is dismissed with no
		// button, the fourth start reads 4 and prompts again.
		prefs.edit().putInt("launch_count", launchCount).commit();
		if (launchCount < LAUNCHES_UNTIL_PROMPT)
		{
			return;
		}

		String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
					// The flag is committed before the store is opened, so the prompt stays off
					// even if starting that activity throws.
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Setting 0 acts like a first install, since getInt defaults to 0: the next
					// starts count 1, 2, 3 and the third prompts again.
					prefs.edit().putInt("launch_count", 0).commit();
				}
			})
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
