/*
 * Launches MainActivity under Robolectric the way the launcher would and checks the screen. It
 * covers the start toast and images, battery and outside temperatures, error toasts, the help
 * dialog and back handling. Outside readings come from a local WeatherServer reached through the
 * JVM's http proxy properties. Location comes from the shadow LocationManager, and geocoding from
 * DeviceGeocoder's static answer, which setUp resets. launch and resId are shared with the other
 * test classes.
 */
package com.belveto.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceGeocoder.class)
public class MainActivityTest {

	// The device's geocoder: MainActivity makes a new Geocoder for each lookup.
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static so that setLocation can reach the Geocoder instances MainActivity creates itself.
		 * An empty list means no address is found.
		 */
		static List<Address> answer = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The arguments are ignored, so every lookup gets the same answer.
			return answer;
		}
	}

	/** Starts the app as Android does: the manifest's launcher activity. */
	static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher activity is not MainActivity, so every test starts
		// where a user's tap would.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the returned activity is
		// fully on screen.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static int resId(View imageView) {
		Drawable drawable = ((ImageView) imageView).getDrawable();
		// Robolectric remembers the resource a drawable was loaded from, so tests compare images
		// by their R.drawable id.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private MainActivity activity;

	@Before
	public void setUp() {
		// DownloadData's background work runs at once; its result waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Reset so that an address set by one test does not carry into the next.
		DeviceGeocoder.answer = Collections.emptyList();
	}

	private String clickAndShow(int radioButton) {
		activity.findViewById(radioButton).performClick();
		// Idling runs whatever the click posted to the main looper, including DownloadData's
		// result, before tvTemp is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.tvTemp)).getText().toString();
	}

	private static void setLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Address address = new Address(Locale.US);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		DeviceGeocoder.answer = Collections.singletonList(address);
	}

	@Test
	public void startShowsMainScreen() {
		activity = launch().get();
		assertEquals("Press 'Menu' for more options", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.blackbgd, resId(activity.findViewById(R.id.ivBackground)));
		assertEquals(R.drawable.termo, resId(activity.findViewById(R.id.ivTermo)));
		assertEquals("Battery", ((TextView) activity.findViewById(R.id.rbIn)).getText().toString());
		assertEquals("Outside", ((TextView) activity.findViewById(R.id.rbOut)).getText().toString());
	}

	@Test
	public void batteryShowsLastBroadcastInWholeDegrees() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 314));
		activity = launch().get();
		assertEquals("31 °C / 88 °F", clickAndShow(R.id.rbIn));

		View bar = activity.findViewById(R.id.ivRtec);
		// The bar must sit in relativeLayout1 for its layout params to be
		// RelativeLayout.LayoutParams, which the cast below relies on.
		assertSame(activity.findViewById(R.id.relativeLayout1), bar.getParent());
		assertEquals(R.drawable.rtec1, resId(bar));
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		// Int arithmetic that multiplies first: for a 480-pixel display height, 206 × 480 / 800 =
		// 98880 / 800 = 123.
		assertEquals((385 - 179) * size.y / 800, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).topMargin);
	}

	@Test
	public void outsideShowsNearestReading() throws Exception {
		Path readings = Files.createTempFile("readings", ".txt");
		// The device at 59.91, 10.75 is nearest the first reading, whose 21.4 °C is expected as 21
		// °C / 70 °F.
		Files.write(readings, "59.9 10.7 21.4\n40.7 -74.0 5\n".getBytes("UTF-8"));
		// Port 0 lets the system pick a free port, which is read back from server.getAddress().
		HttpServer server = WeatherServer.start(0, readings.toString());
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			// HttpURLConnection sends plain http requests through this proxy, so requests for any
			// host reach the local server.
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			activity = launch().get();
			setLocation(59.91, 10.75);
			assertEquals("21 °C / 70 °F", clickAndShow(R.id.rbOut));
			// The latest dialog is the progress dialog the click opened, and it must be gone once
			// the result shows.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void outsideFailedDownloadShowsConnectionError() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		// Closing the socket leaves a port nobody listens on, so connecting through it as the
		// proxy fails.
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		activity = launch().get();
		setLocation(59.91, 10.75);
		assertEquals("", clickAndShow(R.id.rbOut));
		assertEquals("Error, please check internet connection!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outsideWithoutLocationShowsLocationError() {
		activity = launch().get();
		// No GPS fix is set and DeviceGeocoder still answers an empty list, so no location can be
		// found.
		clickAndShow(R.id.rbOut);
		assertEquals("Error, problem with getting current location!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outsideOfflineChangesNothing() {
		activity = launch().get();
		clickAndShow(R.id.rbIn);
		// A null active network means offline. It is set after Battery is checked, so the test can
		// see that the Outside click changes nothing.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		clickAndShow(R.id.rbOut);
		assertEquals("Internet connection needed for this action!", ShadowToast.getTextOfLatestToast());
		assertTrue(((RadioButton) activity.findViewById(R.id.rbIn)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.rbOut)).isChecked());
	}

	@Test
	public void infoShowsHelp() {
		activity = launch().get();
		// RoboMenu is an in-memory Menu; onCreateOptionsMenu fills it so the info item can be
		// found by id.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.itemInfo));
		ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Help", help.getTitle().toString());
		assertTrue(help.getMessage().toString().contains("'Battery' option"));
	}

	@Test
	public void backDismissesProgressAndCloses() {
		activity = launch().get();
		// The looper is not idled afterwards, so DownloadData's result is not delivered and the
		// progress dialog is still showing.
		activity.findViewById(R.id.rbOut).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		activity.onBackPressed();
		assertFalse(progress.isShowing());
		assertTrue(activity.isFinishing());
	}
}
