/*
 * Keeps one shared, process-wide last known location and tells registered listeners each time it
 * changes. setup() picks an enabled coarse-accuracy provider, seeds the cache from that provider's
 * last fix, and then subscribes to further updates. Each update goes through setLastKnownLocation,
 * which stores the fix and notifies every listener.
 */
package nz.co.valdavio.regionals.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

public class SmudgeLocationHelper {

	public static boolean isSetup = false;

	private static Location lastKnownLocation = null;

	private static ArrayList<LocationChangedListener> listeners = new ArrayList<LocationChangedListener>();

	public static void setup(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		// Only enabled providers are considered, so this is null when none is available; in that
		// case nothing is registered and isSetup stays false.
		final String bestProvider = locationManager.getBestProvider(criteria, true);

		if (bestProvider != null) {
			// Listeners already added are notified here too, and the stored value may be null if
			// the provider has no cached fix.
			setLastKnownLocation(locationManager.getLastKnownLocation(bestProvider));

			// Asks for updates at most every 300000 ms (five minutes) and only after a move of
			// 5000 metres.
			locationManager.requestLocationUpdates(bestProvider, 300000L, 5000.0f, new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onLocationChanged(Location location) {
					SmudgeLocationHelper.setLastKnownLocation(location);
				}

			});

			isSetup = true;
		}
	}

	public static interface LocationChangedListener {
		public void locationChanged();
	}

	public static void addLocationChangedListener(LocationChangedListener l) {
		listeners.add(l);
	}

	public static Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public static void removeLocationChangedListener(LocationChangedListener l) {
		listeners.remove(l);
	}

	public static void setLastKnownLocation(Location lastKnownLocation) {
		SmudgeLocationHelper.lastKnownLocation = lastKnownLocation;

		// Listeners must not add or remove listeners from inside locationChanged, because changing
		// the ArrayList during this for-each makes its iterator throw
		// ConcurrentModificationException.
		for (LocationChangedListener l : listeners) {
			l.locationChanged();
		}
	}

}
