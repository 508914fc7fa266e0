/*
 * Runs in the background and sets up three things in onCreate. Every 20 seconds it records
 * interaction stats for recently used apps while the screen is on. It registers a PulsifyReceiver
 * for screen, unlock, time and boot broadcasts. It connects a GoogleApiClient whose location fixes
 * are reverse-geocoded into the PREF_LOCATION_ADDRESS preference. Location updates are requested
 * only from the connection callback, once the client is connected, and onDestroy stops all three.
 * The timer task writes the screenOn field, and the location path reads and writes the same
 * preference store the rest of the app uses.
 */
package com.vallerio.notificationhub;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.vallerio.notificationhub.util.NotificationHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PulsifyService extends Service implements LocationListener
 {

    /**
     * Registered in onCreate and unregistered in onDestroy; the same instance must be passed to
     * both calls.
     */
    private PulsifyReceiver receiver;
    private PreferenceHelper preferences = new PreferenceHelper();

    private NotificationHelper notificationStore = new NotificationHelper();

    private Context appContext;

    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        // Created on the thread that runs onCreate, which for a service is the main thread. Every
        // post from the Timer's background thread therefore runs on the main thread.
        final Handler handler = new Handler();



        //Timer
         timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            // isInteractive exists from API 20; older devices fall back to
                            // isScreenOn.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                screenOn = pm.isInteractive(); // check if screen is on
                            } else {
                                screenOn = pm.isScreenOn(); // check if screen is on
                            }


                            // While the screen is off the tick does nothing, so interaction stats
                            // change only while the screen is on.
                            if (screenOn) {
                                for (String packageName : notificationStore.getRecentlyUsedApps(appContext, true)) {

                                    notificationStore.logDebug("Screen", packageName);
                                    notificationStore.updateInteractionStats(appContext, packageName, null);
                                }
                            }

                        } catch (Exception e) {
                            // Errors are printed and swallowed so that a failing tick does not
                            // crash the main thread it was posted to.
                            e.printStackTrace();
                        }
                    }
                });
            }
        };



        //Schedule timer for every 20 seconds
        timer.schedule(tt, 20000, 20000);




        //Register receiver and set filters
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);

        receiver = new PulsifyReceiver();
        registerReceiver(receiver, intentFilter);

        //Get Location update
        locationRequest = new LocationRequest();
        // 1000 * 60 * 5 = 300000 ms. With the fastest interval set to the same value, this service
        // receives fixes no more often than every five minutes, even if other apps request faster
        // updates.
        locationRequest.setInterval(1000 * 60 * 5); // Update location every 5 min
        locationRequest.setFastestInterval(1000 * 60 * 5); // fastest update interval, also 5 min
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionFailedListener).build();
        // connect is asynchronous; updates are requested only in onConnected, because
        // requestLocationUpdates needs a connected client.
        apiClient.connect();
    }

    /**
     *
     * @param location Location object by GoogleApiClient
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {

            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            String latitudeNlongitude = latitude+","+longitude;

            String prefLatLng = preferences.getStringPref(appContext,"PREF_LAT_LNG","");
            String prefAddress = preferences.getStringPref(appContext,"PREF_LOCATION_ADDRESS","");

            // The coordinates are compared as text, so any change in the printed digits, even in a
            // far decimal place, counts as a move.
            boolean valueChanged = !prefLatLng.equals(latitudeNlongitude);
            boolean valueIsEmpty = prefAddress.equals("");
            boolean isUnknown = prefAddress.equals(appContext.getString(R.string.unknown));

            // A cached address that is empty or equals the unknown string forces a new lookup even
            // when the coordinates are unchanged, so an address missed while offline is filled in
            // on a later fix.
            if (valueChanged || valueIsEmpty || isUnknown) {

                //Pref the new lat lng
                preferences.putStringPref(appContext,"PREF_LAT_LNG", latitudeNlongitude);

                if (notificationStore.isNetworkConnected(appContext)) {

                    updateAddress(appContext, latitude,longitude);

                } else {
                    // internet not available so cant get the address
                    preferences.putStringPref(appContext,"PREF_LOCATION_ADDRESS",appContext.getString(R.string.unknown));

                }
            }

        } else {
            // Clearing the stored coordinates makes the next non-null fix compare as changed.
            preferences.putStringPref(appContext,"PREF_LAT_LNG","");
        }
    }

    /**
     *
     * @param context - context of the application
     * @param latitude- latitude of the user
     * @param longitude - longitude of the user
     */
    private void updateAddress(Context context, String latitude, String longitude) {
        // Geocoder uses the default locale, so the address text follows the device language.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String result = null;
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
            if (addressList != null && addressList.size() > 0) {


                Address address = addressList.get(0);
                StringBuilder sb = new StringBuilder();

                // The bound is inclusive because getMaxAddressLineIndex returns the last index.
                // For an address with no lines it returns -1, so the loop is skipped and an empty
                // string is stored, which the next fix treats as empty and looks up again.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {

                    if (address.getAddressLine(i) != null) {
                        // Example: lines "A" and "B" become "A, B"; null lines are skipped without
                        // leaving an extra separator.
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(address.getAddressLine(i));
                    }
                }
                result = sb.toString();
            }

            if (result != null) {
                notificationStore.logDebug("Address", result);
                preferences.putStringPref(context,"PREF_LOCATION_ADDRESS",result);
            }
            else
            {
                preferences.putStringPref(context,"PREF_LOCATION_ADDRESS",context.getString(R.string.unknown));
            }
        } catch (IOException e) {
            // A geocoder IOException stores the unknown string, which also triggers a new lookup
            // on the next fix.
            notificationStore.logDebug("Address", latitude + "; " + longitude);
            preferences.putStringPref(context,"PREF_LOCATION_ADDRESS",context.getString(R.string.unknown));
            e.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      // If the system kills the service, it recreates it and redelivers the last intent; onCreate
      // then rebuilds the timer, the receiver and the location client.
      return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops future ticks, but a runnable already posted to the handler can still
        // run once.
        timer.cancel();

        unregisterReceiver(receiver);

        // removeLocationUpdates needs a connected client, so it is skipped when the connection
        // never came up or was lost.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();
    }

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private boolean screenOn;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnectionSuspended(int cause) {
            notificationStore.logDebug("Pulsify service","Connecting to GoogleApiClient suspended.");
        }

        @Override
        public void onConnected(Bundle connectionHint) {

            // When isApiAbove22 is false, updates start with no check. Otherwise fine location
            // permission must already be granted; if it is not, nothing here asks for it or tries
            // again later.
            if (!notificationStore.isApiAbove22() || checkSelfPermission (
                    Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, PulsifyService.this);
                notificationStore.logDebug("PulsifyService" ,"Location update started ..............: "  );
            }

        }
    };

    /**
     * Failures are only logged and no reconnect is attempted, so location stays off until the
     * service is created again.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            notificationStore.logDebug("Pulsify service","Connecting to GoogleApiClient"
                            + " failed.");
        }
    };
}
