/*
 * Checks LocationHelper against Robolectric's location manager, with a shadow geocoder that always
 * answers Seoul. Each test enables or disables the GPS and network providers and asks for one fix
 * or for continuous updates in a given mode. It then feeds fixes through the shadow and reads what
 * the callback reported. Reports are flattened to strings of provider, latitude, mode and
 * locality, so a whole report is compared at once.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** LocationHelper on Robolectric's location manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.SeoulGeocoder.class)
public class LocationTest {
	/** A geocoder that places every fix in Seoul. */
	@Implements(Geocoder.class)
	public static class SeoulGeocoder {
		/**
		 * Empty, so the shadowed constructor sets nothing up.
		 */
		@Implementation
		protected void __constructor__(Context context) {
		}

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.KOREA);
			address.setLocality("Seoul");
			return Collections.singletonList(address);
		}
	}

	Activity activity;
	LocationManager manager;
	/**
	 * Copy-on-write, because waitFor reads the list while the callback may be adding to it.
	 */
	List<String> updates = new CopyOnWriteArrayList<>();
	/**
	 * The locality is written only for a geocoded report that has an address, otherwise a dash;
	 * for example "gps 37.5 0 Seoul".
	 */
	LocationHelper.LocationCallback callback = (location, geocoded, address, mode) ->
			updates.add(location.getProvider() + " " + location.getLatitude() + " " + mode + " " + (geocoded && address != null ? address.getLocality() : "-"));

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Declares the location feature so the device reports location support.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(127);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private void simulate(Location location) {
		shadowOf(manager).simulateLocation(location);
		// Idling the main looper delivers the simulated fix to listeners that run there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void singleRequestReportsOneGeocodedFix() {
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With only GPS enabled, a single request in mode 0 reports the simulated fix, geocoded to
		// Seoul.
		assertTrue(LocationHelper.getInstance(activity).requestLocation(true, 0, callback));
		simulate(fix(LocationManager.GPS_PROVIDER, 37.5));
		TestSupport.waitFor(() -> !updates.isEmpty());
		assertEquals("gps 37.5 0 Seoul", updates.get(0));
	}

	@Test
	public void continuousRequestPicksTheProviderByModeAndStopsOnRequest() {
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1));
		LocationHelper helper = LocationHelper.getInstance(activity);

		// Mode 2 uses the network provider. The last known network fix is reported at once without
		// geocoding. A later GPS fix is ignored, while the network fix at 3 is reported.
		assertTrue(helper.requestLocation(false, 2, callback));
		TestSupport.waitFor(() -> updates.size() == 1);
		assertEquals("network 1.0 2 -", updates.get(0));
		simulate(fix(LocationManager.GPS_PROVIDER, 2));
		simulate(fix(LocationManager.NETWORK_PROVIDER, 3));
		TestSupport.waitFor(() -> updates.size() == 2);
		assertEquals("network 3.0 2 -", updates.get(1));

		// Requesting again in mode 1 switches to GPS, so the GPS fix at 4 is reported.
		assertTrue(helper.requestLocation(false, 1, callback));
		simulate(fix(LocationManager.GPS_PROVIDER, 4));
		TestSupport.waitFor(() -> updates.contains("gps 4.0 1 -"));

		helper.stopUpdates();
		int count = updates.size();
		// After stopUpdates, a further GPS fix must add no report.
		simulate(fix(LocationManager.GPS_PROVIDER, 5));
		TestSupport.waitFor(() -> true);
		assertEquals(count, updates.size());
	}

	@Test
	public void bothProvidersDisabledRefuses() {
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With neither provider enabled, the request is refused with false.
		assertFalse(LocationHelper.getInstance(activity).requestLocation(false, 0, callback));
	}
}
