/*
 * Wraps the Android LocationManager in one shared instance. That instance picks a GPS or network
 * provider, asks for one fix or for repeated fixes, and hands each fix to a background worker. The
 * worker may reverse-geocode the fix before calling the caller's callback. getInstance rebuilds
 * the manager whenever it gets a different non-null context. requestLocation stops any previous
 * updater before it creates a new one, so at most one updater is registered at a time, and
 * callbacks run on the worker thread rather than on the main looper.
 */
package oz.toto.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class LocationHelper {
	private LocationManager locationManager;
	private Context context;
	private boolean initialized;
	private boolean gpsAvailable;

	private static LocationHelper instance;
	public interface LocationCallback {
		/**
		 * Called on the worker thread with the fix, whether geocoding was on, the address (which
		 * may be null), and the mode passed to requestLocation.
		 */
		public void OnUpdate(Location location, boolean isGeocodeAvailable, Address geocode, int mode);
	}
	
	/**
	 * Returns null while no instance exists and context is null. A later call with a new context
	 * resets all state, including active updates, and then initializes again.
	 */
	public static LocationHelper getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new LocationHelper(context);
		}
		
		if (instance != null && instance.isContextChanged(context)) {
			instance.changeContext(context);
			instance.initialize();
		}
		
		return instance;
	}

	private LocationHelper(Context context) {
		this.context = context;
		initialized = false;
		initialize();
	}
	
	/**
	 * Contexts are compared by reference, so passing the same context again keeps the current
	 * manager, and a null context never counts as a change.
	 */
	private boolean isContextChanged(Context context) {
		return this.context != context && context != null;
	}
	
	public void reset() {
		stopUpdates();
		
		context = null;
		initialized = false;
		gpsAvailable = false;
		locationManager = null;
	}
	
	public void changeContext(Context context) {
		reset();
		this.context = context;
	}
	
	public boolean initialize() {
		// initialized is set before the lookups, so a failed lookup is not retried until reset
		// clears the flag. The return value then reports false.
		if (context != null && initialized == false) {
			initialized = true;

			try {
				locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
			}
			catch(Exception e) {
				Log.e("OZViewer", "Get LocationManager failed : " + e.getMessage());
			}
			
			try {
				// If this fails, gpsAvailable keeps its previous value, which is false after
				// construction or reset.
				gpsAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
			}
			catch(Exception e) { }
		}
		
		return isLocationManagerReady();
	}
	
	public boolean isLocationManagerReady() {
		return locationManager != null;
	}
	

	
	/**
	 * Returns true once a provider is registered. Mode 0 asks for a single fix. Any other mode
	 * first replays the last known fix and then asks for updates every 3000 ms or every 1 m. When
	 * both providers are on, mode 1 picks GPS and other modes pick network.
	 */
	public boolean requestLocation(boolean geocodeEnabled, int mode, LocationCallback callback) {
		boolean result = false;
		
		boolean init = initialize();
		// Stopping before the checks means that even a failed request cancels the previous one.
		stopUpdates();

		try {
			if (!init) throw new Exception("location manager is not loaded");

			boolean gps = gpsAvailable && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		    boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		    if (!gps && !network)
		    	throw new Exception("gps & network provider disabled");
		    
	        String provider;
	        if (gps && network) {
	            provider = mode == 1 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	        }
	        else if (gps) {
	            provider = LocationManager.GPS_PROVIDER;
	        }
	        else {
	            provider = LocationManager.NETWORK_PROVIDER;
	        }

	    
	        updater = new LocationUpdater(context, provider, geocodeEnabled, mode, callback);
	        
		    if (mode == 0) {
		        locationManager.requestSingleUpdate(provider, updater, Looper.getMainLooper());
		    }
		    else {
		    	Location lastLocation = locationManager.getLastKnownLocation(provider);
			    if (lastLocation == null) {
			    	// The reference comparison works because provider was assigned from these same
			    	// constants. The fallback asks the other provider, for example network when
			    	// GPS had no cached fix.
			    	lastLocation = locationManager.getLastKnownLocation(provider == LocationManager.GPS_PROVIDER ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
			    }

			    if (lastLocation != null) {
			    	// Delivering the cached fix directly lets the callback fire before the first
			    	// live update arrives.
			    	updater.onLocationChanged(lastLocation);
			    }
			    
		        locationManager.requestLocationUpdates(provider, 3000, 1, updater, Looper.getMainLooper());
		    }
		    
		    result = true;
	    }
	    catch(Exception e) {
	    	Log.e("OZViewer", "requestLocationUpdates failed : " +  e.getMessage());
		}

		return result;
	}
	
	private LocationUpdater updater;
	
	public void stopUpdates() {
	    if (updater != null) {
	    	// Stopping the updater first makes it ignore any fixes still queued on the main looper
	    	// before removal. locationManager is non-null here because reset calls this before it
	    	// clears the manager.
	    	updater.stop();
	    	
	        locationManager.removeUpdates(updater);
	        updater = null;
	    }
	}
	
	
    /**
     * Receives fixes on the main looper and passes each one to its own GeocodeWorker. The GPS
     * status callback does nothing with any event.
     */
    private class LocationUpdater implements GpsStatus.Listener, LocationListener {
    	private Context context;
    	private String provider;
    	private boolean active;
    	private boolean geocodeEnabled;
    	private GeocodeWorker worker;
    	private LocationCallback callback;
    	private int mode;
    	
    	public LocationUpdater(Context context, String provider, boolean geocodeEnabled, int mode, LocationCallback callback) {
    		this.context = context;
    		this.callback = callback;
    		active = true;
    		this.geocodeEnabled = geocodeEnabled;
    		this.mode = mode;
    		this.provider = provider;
    		worker = new GeocodeWorker();
    		worker.setGeocodeEnabled(this.geocodeEnabled);
    		worker.setContext(this.context);
    		worker.setCallback(this.callback);
    		worker.setMode(this.mode);
    	}
    	
    	public void stop() {
    		active = false;
    		worker.stop();
    	}
    	
		@Override
		public void onLocationChanged(Location location) {
			// Fixes are dropped after stop, so no new worker thread starts.
			if (active) {
	    		worker.setPendingLocation(location);
	    		worker.start();
	    	}
		}

		@Override
		public void onProviderDisabled(String provider) {
		    Log.i("OZViewer", provider + "/Disabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
		    Log.i("OZViewer", provider + "/Enabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		    Log.i("OZViewer", provider  + "/status/" + status);
		}

		@Override
		public void onGpsStatusChanged(int event) {
			if (active) {
				switch (event) {
		        default:
		        	break;
		        }
			}
		}
    	
    }
	
    
    /**
     * Runs one background thread that consumes the latest pending fix. A newer fix overwrites an
     * older one that has not been picked up yet, so only the newest one is reported.
     */
    private class GeocodeWorker implements Runnable {
    	private Object lock;
    	private boolean running;
    	private boolean geocodeEnabled;
    	private Context context;
    	private Geocoder geocoder;
    	private Location pendingLocation;
    	private Thread thread;
    	private Location location;
    	private Address address;
    	private LocationCallback callback;
    	private int mode;
    	
    	public GeocodeWorker() {
    		lock = new Object();
    		running = true;
    		geocodeEnabled = false;
    	}
    	
    	
		public void run() {
    		while(running) {
    			// The fix is copied into location so that a fix set during geocoding does not
    			// change the one being reported.
    			if ((location = pendingLocation) != null) {
        			if (geocodeEnabled) {
	        			// The Geocoder is created once, when first needed, and reused for later
	        			// fixes.
	        			if (Geocoder.isPresent() && geocoder == null && context != null) {
	        				geocoder = new Geocoder(context);
	        			}
	        			
		        		if (geocoder != null) {
			    			try {
			    				// getFromLocation blocks while it does the lookup, which is why it
			    				// runs on this thread.
			    				List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			    				if (addressList.size() >= 1) {
			    					address = addressList.get(0);
			    				}
			    				else {
			    					address = null;
			    				}
			    			}
			    			catch(Exception e) {
			    		    	Log.e("OZViewer", "Geocoder.getFromLocation failed : " + e.getMessage());
			    				address = null;
			    			}
		        		}
		    		}

	    			synchronized (lock) {
	    				// The slot is cleared only if no newer fix arrived in the meantime;
	    				// otherwise the loop runs again for the newer fix.
	    				if (location == pendingLocation) {
	    					pendingLocation = null;
	    				}
	    			}
	    			
		    		// running is checked again so that no callback fires after stop.
		    		if (running && callback != null) {
		    			callback.OnUpdate(location, geocodeEnabled, address, mode);
		    		}
        		}

    			
    			synchronized (lock) {
    				// keep looping only for continuous updates with a newer location pending
    				if (pendingLocation == null || mode == 0) {
        				// Clearing thread under the lock that start uses means a fix arriving
        				// after this point starts a new thread instead of waiting unread.
        				thread = null;
        				break;
    				}
    	    	}
    		}
    	}
    	
    	public void setPendingLocation(Location location) {
    		synchronized (lock) {
    			pendingLocation = location;
    		}
    	}
    	
    	
    	public void setContext(Context context) { 
    		this.context = context;
    	}
    	
    	public void setGeocodeEnabled(boolean value) {
    		geocodeEnabled = value;
    	}
    	
    	public void start() {
    		synchronized (lock) {
	    		// After stop, running stays false, so this worker never starts another thread. A
	    		// new request brings a new updater and a new worker.
	    		if (running && thread == null) {
	    			thread = new Thread(this);
	    			thread.start();
	    		}
        	}
    	}
    	
    	public void stop() {
    		// This does not interrupt a lookup in progress; the loop only sees running at its next
    		// check.
    		running = false;
    		
    		synchronized(lock) {
    			thread = null;
    		}
    	}


		public void setCallback(LocationCallback callback) {
			this.callback = callback;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}
       	
    }
    

}
