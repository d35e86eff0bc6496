/*
 * Drives AppRater through real app starts via MainActivityTest.launch. It tells prompts apart by
 * the identity of the latest AlertDialog Robolectric recorded. Robolectric gives each test a fresh
 * application and preferences, so every test starts counting from zero.
 */
package com.belveto.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	/** Starts the app until it asks to rate it: the third start after the last count. */
	private static AlertDialog startUntilPrompt() {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		MainActivityTest.launch();
		MainActivityTest.launch();
		// An unchanged latest dialog means starts one and two showed no prompt.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		MainActivityTest.launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, prompt);
		// The title is "Rate " plus the app_name string, so this also pins that resource.
		assertEquals("Rate Thermometer HD", shadowOf(prompt).getTitle().toString());
		return prompt;
	}

	/** Answers the prompt; the dialog hands the click on through the main looper. */
	private static void answer(AlertDialog prompt, int button) {
		prompt.getButton(button).performClick();
		// The assertions after answer depend on this idle. Until the looper runs, the listener has
		// neither written preferences nor started an activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateOpensTheStorePage() {
		answer(startUntilPrompt(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.belveto.thermometer", store.getDataString());
	}

	@Test
	public void neverIsRemembered() {
		AlertDialog prompt = startUntilPrompt();
		answer(prompt, AlertDialog.BUTTON_NEGATIVE);
		// Three more starts would reach the threshold again if the flag were lost. The latest
		// dialog staying the same object shows none appeared.
		for (int i = 0; i < 3; i++) {
			MainActivityTest.launch();
		}
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterAsksAgainAfterThreeStarts() {
		answer(startUntilPrompt(), AlertDialog.BUTTON_NEUTRAL);
		// After "later" the count is 0, so startUntilPrompt's own checks require exactly three
		// more starts: nothing on the first two and a new prompt on the third.
		startUntilPrompt();
	}
}
