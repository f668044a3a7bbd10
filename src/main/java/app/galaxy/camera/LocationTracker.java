/*
 * Keeps the latest usable fix from the network and GPS providers so it can be read on demand, and
 * formats a coordinate as an EXIF degree/minute/second rational string. startUpdates needs both
 * location permissions; it then creates two listeners and registers GPS to index 0 and network to
 * index 1, each at a one-second interval. getLastLocation polls those listeners, and stopUpdates
 * unregisters both and clears the array, so startUpdates must run again before new fixes are
 * collected. A listener drops its fix when its provider is disabled or reports being out of
 * service or temporarily unavailable.
 */
package app.galaxy.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

public class LocationTracker {
    private static class LastLocationListener implements LocationListener {
        private Location lastLocation;

        Location getLocation() {
            return lastLocation;
        }

        public void onLocationChanged(Location location) {
            // A null fix or one at exactly 0,0 is ignored, so the previously stored fix stays in
            // place.
            if (location != null && (location.getLatitude() != 0.0d || location.getLongitude() != 0.0d)) {
                lastLocation = location;
            }
        }

        public void onProviderDisabled(String provider) {
            lastLocation = null;
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                lastLocation = null;
            }
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private LastLocationListener[] listeners;
    LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The sign is discarded, then the whole degrees, whole minutes and thousandths of seconds are
     * emitted; for example 10.25 gives minutes 15.0 and seconds 0, so "10/1,15/1,0/1000".
     */
    public static String toExifRational(double value) {
        if (!(value > 0.0d)) {
            value = -value;
        }
        double degrees = Math.floor(value);
        String result = Integer.toString((int)degrees) + "/1,";
        double minutes = (value % 1.0d) * 60.0d;
        return result + Integer.toString((int)minutes) + "/1," + Integer.toString((int) Math.floor(((minutes % 1.0d) * 60000.0d))) + "/1000";
    }

    public Location getLastLocation() {
        if (listeners == null) {
            return null;
        }
        // Array order sets priority: the GPS listener at index 0 wins over the network listener at
        // index 1 whenever both hold a fix.
        for (final LastLocationListener listener : listeners) {
            final Location location = listener.getLocation();
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    public void stopUpdates() {
        if (locationManager != null && listeners != null) {
            // Removes by fixed index, which relies on the two-element array that startUpdates
            // builds.
            locationManager.removeUpdates(listeners[0]);
            locationManager.removeUpdates(listeners[1]);
            listeners = null;
        }
    }

    boolean startUpdates() {
        // When already started this returns true without registering again, so repeated calls
        // never add listeners.
        if (listeners == null) {
            final boolean networkPermissionCheck = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            final boolean gpsPermissionCheck = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Both permissions must be granted; if either is missing nothing is registered,
            // listeners stays null and false is returned.
            if (networkPermissionCheck && gpsPermissionCheck) {
                listeners = new LastLocationListener[] { new LastLocationListener(),
                        new LastLocationListener() };
                // A provider the device lacks is skipped, and its listener then never receives a
                // fix and always reports null.
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, listeners[1]);
                }
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listeners[0]);
                }
            } else {
                return false;
            }
        }
        return true;
    }
}
