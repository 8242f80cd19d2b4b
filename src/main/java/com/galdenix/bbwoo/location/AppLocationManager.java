/*
 * Tracks the device position, turns it into country, state and city entries from the app database,
 * and serves cached lists of those entries. A LocalLocationListener added by
 * registerLocationUpdate writes each fix into the location field, and getLocation prefers that
 * field over the providers' last known fixes. Reverse and forward geocoding run in AsyncTasks on a
 * cached thread pool and hand their results to callbacks on the main thread. The country list and
 * each state or city list are loaded once and kept. The index methods read only those cached
 * lists, so a list must be fetched before its index is asked for.
 */
package com.galdenix.bbwoo.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.data.LocInfo;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppLocationManager {
    private Context mContext;
    private LocationManager locationManager;
    private LocalLocationListener locationListener;
    private boolean isRegistered = false;
    /**
     * Latest fix from the listener; getLocation also stores a GPS last-known fix here, and that
     * value is then returned until a newer fix replaces it.
     */
    private Location location;

    /**
     * Keyed by table name followed by parent id, e.g. table "city" and parent "12" give "city12";
     * entries are filled by getAllStateOrCities and never removed.
     */
    private Map<String, List<LocNode>> locationMap = new HashMap<>();
    private List<LocNode> allCountries = new ArrayList<>();
    /**
     * A cached pool lets several geocoding tasks run at once instead of queuing behind each other
     * on AsyncTask's default serial executor.
     */
    private ExecutorService executors = Executors.newCachedThreadPool();


    public AppLocationManager(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocalLocationListener();
    }

    public void registerLocationUpdate() {
        // Either fine or coarse permission is enough; the isRegistered check keeps a second call
        // from adding the same listener twice.
        if ((ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) && !isRegistered) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Updates come at most every 10 s (10 * 1000 ms) and only after a move of at least
                // 5 m; both providers feed the same listener, so whichever reports last sets the
                // fix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 5, locationListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 5, locationListener);
            }
            // Set even when neither provider was enabled, so later calls register nothing until
            // unregisterLocationUpdate clears the flag.
            isRegistered = true;
        }
    }

    public void unregisterLocationUpdate() {
        if (isRegistered) {
            locationManager.removeUpdates(locationListener);
            isRegistered = false;
        }
    }

    public Location getLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without either permission the result is null, so every caller must handle null.
            return null;
        }
        // Order of preference: the listener's fix, then GPS's last known fix, which is stored in
        // location, then the network's last known fix, which is returned without being stored.
        if (location != null) {
            return location;
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location != null) {
            return location;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return null;
    }

    public List<LocNode> getAllCountries(boolean isPreference) {
        // Loaded only while the cache is empty, so an empty database result is queried again on
        // the next call.
        if (allCountries.size() == 0) {
            // Each makeCountryToListTop call moves its code to the head, so calling CA, AU, GB, US
            // in that order leaves the list starting US, GB, AU, CA, then the rest in database
            // order.
            allCountries = BBWooApp.getDatabaseService().getAllCountries();
            // move CA to head
            makeCountryToListTop("CA");
            // move AU to head
            makeCountryToListTop("AU");
            // move GB to head
            makeCountryToListTop("GB");
            // move US to head
            makeCountryToListTop("US");
        }

        List<LocNode> locNodes = new ArrayList<>();
        if (isPreference) {
            // The header row has empty id and iso and pushes every real country down one row,
            // which getCountryIndex offsets for.
            locNodes.add(new LocNode("", "All Countries", ""));
        }
        // A new list is built on each call, so adding the header row or editing the result leaves
        // the cache unchanged.
        locNodes.addAll(allCountries);
        return locNodes;
    }

    /**
     * Finds the first node whose iso equals code and puts a cloned copy of it at index 0 in place
     * of the original; when nothing matches, the list is left as it is.
     */
    private void makeCountryToListTop(String code) {
        int index = -1;
        LocNode node = null;
        for(int i = 0; i < allCountries.size(); i ++) {
            if (allCountries.get(i) != null) {
                node = allCountries.get(i).cloneNode();
            }
            if (node != null && code.equals(node.iso)) {
                index = i;
                break;
            }
        }
        if (index >= 0 && node != null) {
            allCountries.remove(index);
            allCountries.add(0, node);
        }
    }

    /**
     * Gives the row of id in the list getAllCountries(isPreference) returns. An unknown id gives
     * the row after the last.
     */
    public int getCountryIndex(String id, boolean isPreference) {
        // Starts at 1 when the list carries the header row; e.g. with US, GB, AU cached and
        // isPreference true, GB's id gives 2. Before getAllCountries has filled the cache every id
        // gives 0 or 1.
        int index = isPreference ? 1 : 0;
        for(LocNode node : allCountries) {
            if (node.id.equals(id)) {
                return index;
            }
            index++;
        }
        return index;
    }

    public List<LocNode> getAllStateOrCities(String parentId,  String table, boolean isPreference) {
        // Cached per table and parentId on first use, so later database changes are not seen.
        if(!locationMap.containsKey(table + parentId)) {
            List<LocNode> stateList = BBWooApp.getDatabaseService().getAllStateOrCities(parentId, table);
            locationMap.put(table + parentId, stateList);
        }
        List<LocNode> locNodes = new ArrayList<>();
        if (isPreference) {
            // Only the table name "state" gets "All States"; any other table name gets "All
            // Cities".
            locNodes.add(new LocNode("", "state".equals(table) ? "All States" : "All Cities", ""));
        }
        // The cached list is copied into the new one, so the cache never holds a header row.
        locNodes.addAll(locationMap.get(table + parentId));
        return locNodes;
    }

    /**
     * Same rule as getCountryIndex, for the list getAllStateOrCities gives.
     */
    public int getStateOrCityIndex(String parentId, String table, String id, boolean isPreference) {
        int index = isPreference ? 1 : 0;
        // When this key was never loaded, the loop is skipped and only the header offset, 0 or 1,
        // comes back.
        if (locationMap.get(table + parentId) != null) {
            List<LocNode> locNodes = locationMap.get(table + parentId);
            for (LocNode locNode : locNodes) {
                if (locNode.id.equals(id)) {
                    return index;
                }
                index++;
            }
        }
        return index;
    }

    /**
     * Names come back in English, which the database lookups by name in GetLocationTask depend on;
     * a null location or any exception leaves the empty list.
     */
    private List<Address> getAddress(Location location, int maxResult) {
        List<Address> addresses = new ArrayList<>();
        if (location != null) {
            try {
                Geocoder geocoder;
                geocoder = new Geocoder(mContext, Locale.ENGLISH);
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), maxResult);
            } catch (Exception e) {
            }
        }

        return addresses;
    }

    private List<Address> searchAddress(String address, int maxResult) {
        List<Address> addresses = new ArrayList<>();
        try {
            // The lookup only runs while a fix is held in the location field; otherwise, and on
            // any exception, the result is an empty list.
            if (location != null) {
                Geocoder geocoder = new Geocoder(mContext, Locale.ENGLISH);
                addresses = geocoder.getFromLocationName(address, maxResult);
            }
        } catch (Exception e) {
        }

        return addresses;
    }

    /**
     * Tasks run in parallel on the pool, so results from several calls can arrive out of call
     * order.
     */
    public void callGetLocationTask(LocationCallback locationCallback) {
        new GetLocationTask(locationCallback).executeOnExecutor(executors);
    }

    public void callGetAddressTask(AddressCallBack addressCallBack) {
        new GetAddressTask(addressCallBack).executeOnExecutor(executors);
    }

    public void callSearchAddressTask(AddressCallBack addressCallBack, String key) {
        // key reaches doInBackground as the first element of its varargs.
        new SearchAddressTask(addressCallBack).executeOnExecutor(executors, key);
    }

    public interface AddressCallBack {
        public void onAddressReceived(List<Address> list);
    }

    public interface LocationCallback {
        public void onLocationReceived(LocInfo locinfo);
    }

    private class GetLocationTask extends AsyncTask<Void, Void, LocInfo> {

        private LocationCallback callback;

        public GetLocationTask(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        protected LocInfo doInBackground(Void... voids) {
            // Only the first match is used.
            List<Address> addresses = getAddress(getLocation(), 1);
            if (CommonLib.empty(addresses)) {
                return null;
            }

            Address address = addresses.get(0);
            if (address != null) {
                LocInfo locInfo = new LocInfo();
                String countryCode = address.getCountryCode();
                // Each lookup may give null and is stored as found, so a LocInfo can hold some
                // levels and lack others.
                LocNode node = BBWooApp.getDatabaseService().getCountryFromCode(countryCode);
                locInfo.setCountry(node);

                String stateName = address.getAdminArea();
                // The admin area is matched against the state table and the locality against the
                // city table.
                node = BBWooApp.getDatabaseService().getStateOrCityFromName(stateName, "state", "country_id");
                locInfo.setState(node);

                String cityName = address.getLocality();
                node = BBWooApp.getDatabaseService().getStateOrCityFromName(cityName, "city", "state_id");
                locInfo.setCity(node);
                return locInfo;
            }
            return null;
        }

        @Override
        protected void onPostExecute(LocInfo result) {
            // Runs on the main thread; a null result covers no permission, no fix, no address or a
            // null first address.
            if (callback != null) {
                callback.onLocationReceived(result);
            }
        }
    }

    private class GetAddressTask extends AsyncTask<Void, Void, List<Address>> {

        private AddressCallBack callback;

        public GetAddressTask(AddressCallBack callback) {
            this.callback = callback;
        }

        @Override
        protected List<Address> doInBackground(Void... voids) {
            // Read here only for the log line; a null location still goes on to getAddress and
            // ends as an empty list, not null.
            Location location = getLocation();
            if (location != null) {
                Log.i("LocationService", "Get location: " + location.getLatitude() + ", " + location.getLongitude());
            }
            return getAddress(location, 100);
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            if (callback != null) {
                callback.onAddressReceived(result);
            }
        }
    }

    private class SearchAddressTask extends AsyncTask<String, Void, List<Address>> {

        private AddressCallBack callback;

        public SearchAddressTask(AddressCallBack callback) {
            this.callback = callback;
        }

        @Override
        protected List<Address> doInBackground(String... key) {
            Log.i("LocationService", "Search location: " + key[0]);
            return searchAddress(key[0], 100);
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            if (callback != null) {
                callback.onAddressReceived(result);
            }
        }
    }

    private class LocalLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Log.i("LocationService", "New location: " + location.getLatitude() + ", " + location.getLongitude());
            // Overwrites the shared fix that getLocation returns first.
            AppLocationManager.this.location = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
