/*
 * Walks the settings path end to end. It opens the chooser with the intent MainActivity's menu
 * starts, picks the fourth image and saves. It then checks that MainActivity shows that image once
 * it comes back to the front.
 */
package com.belveto.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetBackgroungGalleryTest {

	@Test
	public void savedBackgroundShowsOnMainScreen() {
		ActivityController<MainActivity> main = MainActivityTest.launch();
		shadowOf(main.get()).clickMenuItem(R.id.itemSettings);
		Intent settings = shadowOf(main.get()).getNextStartedActivity();
		// Main goes through pause and stop as it would behind the chooser, so the later restart,
		// start and resume form a valid lifecycle.
		main.pause().stop();

		SetBackgroungGallery chooser = Robolectric.buildActivity(SetBackgroungGallery.class, settings).setup().get();
		Gallery gallery = chooser.findViewById(R.id.Gallery01);
		// 14 is the length of MainActivity.mImages, since the adapter's count is that array's
		// length.
		assertEquals(14, gallery.getCount());
		// A non-null background shows the themed galleryItemBackground resource was found, not 0.
		assertNotNull(gallery.getSelectedView().getBackground());
		gallery.setSelection(3);
		// Idling lets the selection change reach the listener before the preview is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 3 selects mImages[3], which must be paintballs.
		assertEquals(R.drawable.paintballs, MainActivityTest.resId(chooser.findViewById(R.id.ImageView01)));
		chooser.findViewById(R.id.saveButton).performClick();
		assertTrue(chooser.isFinishing());

		main.restart().start().resume();
		assertEquals(R.drawable.paintballs, MainActivityTest.resId(main.get().findViewById(R.id.ivBackground)));
	}
}
