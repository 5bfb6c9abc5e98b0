/*
 * Shows a map and picks a start point from the device location or from a map tap. The scan button
 * runs ScanPokemonsTask, which passes the session ReqData from LoginActivity and that point to
 * PokemonUtils.reqPokemons and adds a marker for each Pokemon as it is reported. mLocation is
 * shared state: the first location update or a tap fills it. initMap centres the map only once
 * both mLocation and mMap exist, so both onMapReady and the location listener call it. ReqData
 * survives recreation through the instance-state bundle, and onDestroy stops location updates and
 * any running scan.
 */
package ru.melnonex.pokemonfinder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ru.melnonex.pokemonfinder.model.Pokemon;
import ru.melnonex.pokemonfinder.utils.Consumer;
import ru.melnonex.pokemonfinder.utils.MapMarkersUtils;
import ru.melnonex.pokemonfinder.utils.PokemonUtils;
import ru.melnonex.pokemonfinder.utils.ReqData;
import ru.melnonex.pokemonfinderpro.R;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * Passed as the step-limit argument of PokemonUtils.reqPokemons on every scan.
     */
    private final int mStepLimit = 5;
    private String TAG = getClass().getSimpleName();
    private ReqData mReqData;
    private static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final int LOCATION_PERMISSION_REQUEST = 703;
    /**
     * Request code for the startup permission prompt; onRequestPermissionsResult matches it before
     * starting location updates.
     */
    private static final int INITIAL_REQUEST = 1337;
    private GoogleMap mMap;
    private Button mScanButton;
    private ScanPokemonsTask mScanTask;
    /**
     * Set from the background thread when a scan throws for a reason other than an interruption.
     * onCancelled reads it and resets it.
     */
    private boolean isScanFailed=false;

    private LocationManager mLocationManager;
    /**
     * Stays null until the first location update or map tap. After that the listener no longer
     * overwrites it, but taps still move it.
     */
    private Location mLocation=null;
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            Log.d(TAG, "location provider: " + location.getProvider());
            // Only the first update is used, so the map is centred once and later moves of the
            // device do not shift the start point.
            if(mLocation==null) {
                mLocation = location;
                initMap();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // If the extra is absent, mReqData stays null and scans receive null.
            if(extras != null && extras.containsKey(LoginActivity.REQ_DATA_EXTRA)){
                mReqData = (ReqData) extras.getSerializable(LoginActivity.REQ_DATA_EXTRA);
            }
        }else{
            // After recreation the value comes from the bundle written in onSaveInstanceState.
            mReqData = (ReqData) savedInstanceState.getSerializable(LoginActivity.REQ_DATA_EXTRA);
        }



        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives asynchronously, in no fixed order relative to the first location
        // update; initMap tolerates either order.
        mapFragment.getMapAsync(this);

        // On Android M and later, both location permissions are requested if fine location is
        // missing. Before M, canAccessLocation is always true, so no prompt appears.
        if (!canAccessLocation() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(LOCATION_PERMS, INITIAL_REQUEST);
        }

        Button btn_share = (Button) findViewById(R.id.share_btn);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIt();
            }
        });


        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Either permission is enough. The network provider is preferred and the passive one is
        // the fallback, with at least 10000 ms and 100 m between updates. If neither permission is
        // granted yet, updates start only from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 100f, mLocationListener);
            } else {
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 100f, mLocationListener);
            }
        }
    }

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        // Below M, permissions are granted at install time, so this returns true without checking.
        return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LoginActivity.REQ_DATA_EXTRA,mReqData);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mReqData = (ReqData) savedInstanceState.getSerializable(LoginActivity.REQ_DATA_EXTRA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts updates only if coarse location is now granted, using the same provider choice
        // and intervals as onCreate.
        if (requestCode == INITIAL_REQUEST && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mLocationManager.requestLocationUpdates(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER, 10000, 100f, mLocationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops callbacks into a destroyed activity. cancel(true) also
        // interrupts a running scan thread.
        mLocationManager.removeUpdates(mLocationListener);
        if(mScanTask!=null)
            mScanTask.cancel(true);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;


        UiSettings uiSettings=mMap.getUiSettings();
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                // A tap before any fix builds a Location locally with fixed accuracy and bearing.
                // Because mLocation is then non-null, the location listener stops replacing it.
                if(mLocation==null) {
                    mLocation = new Location("dummyprovider");
                    mLocation.setAccuracy(3333);
                    mLocation.setBearing(333);
                }

                mLocation.setLatitude(latLng.latitude);
                mLocation.setLongitude(latLng.longitude);

                // Zoom level 15 matches initMap, so a tapped start point is framed like a located
                // one.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                MapMarkersUtils.addStartPointMarkerOnMap(mMap,MapsActivity.this,latLng);
            }
        });

        mScanButton=(Button) findViewById(R.id.scan_btn);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a start point, a dialog explains how to get a location and no scan
                // starts.
                if(mLocation==null){
                    //Show dialog with get location instruction
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    builder.setMessage(R.string.location_dialog_message).setTitle(R.string.location_dialog_title);
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // The button toggles. With no task, or one not RUNNING, it starts a new scan;
                    // otherwise it stops the current one.
                    if (mScanTask == null || mScanTask.getStatus()!= AsyncTask.Status.RUNNING){
                        // Markers from the previous scan are cleared before the new task starts
                        // adding its own.
                        MapMarkersUtils.removeAllMarkersFromMap();
                        mScanTask = new ScanPokemonsTask();
                        mScanTask.execute();
                        // Pulses the button alpha between 1.0 and 0.5 every 500 ms, reversing
                        // endlessly until clearAnimation is called at the end of the scan.
                        Animation anim = new AlphaAnimation(1.0f, 0.5f);
                        anim.setDuration(500);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(Animation.INFINITE);
                        anim.setRepeatMode(Animation.REVERSE);
                        mScanButton.startAnimation(anim);
                        mScanButton.setText(getString(R.string.stop_scan));
                    } else
                    {
                        mScanTask.cancel(true);
                        // Besides interrupting the task, this raises the stop flag in
                        // PokemonUtils, which reqPokemons can check.
                        PokemonUtils.setStopSearchingFlag(true);
                        mScanButton.setText(getString(R.string.start_scan));
                        mScanButton.clearAnimation();
                    }

                }
            }
        });
        // Covers the case where the location arrived before the map was ready.
        initMap();
    }

    /**
     * Among enabled providers, returns the last known fix with the smallest accuracy radius.
     * Providers without a fix are skipped. Returns null if no fix exists or neither location
     * permission is granted. It also replaces mLocationManager with the application context's
     * service.
     */
    private Location getLastKnownLocation() {
        mLocationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
        }
        return bestLocation;
    }

    /**
     * Places three Pokemon markers with fixed ids and remaining times, plus one gym marker of each
     * type. After 10 seconds it asks MapMarkersUtils to remove expired Pokemon markers. The third
     * marker has 5143 ms left, so it has expired by then, while the others, at 133976 and 234976
     * ms, have not.
     */
    private void testMarkers() {
        //test markers
        Double pokemon1Latitude =56.86199454;
        Double pokemon1Longtitude = 60.636549;
        int pokemon1Id = 138;
        long time1TillHideMS = 133976;
        MapMarkersUtils.addPokemonMarkerOnMap(mMap,this, new LatLng(pokemon1Latitude,pokemon1Longtitude), pokemon1Id, time1TillHideMS);

        Double pokemon2Latitude =56.86313234;
        Double pokemon2Longtitude = 60.63341618;
        int pokemon2Id = 18;
        long time2TillHideMS = 234976;
        MapMarkersUtils.addPokemonMarkerOnMap(mMap,this, new LatLng(pokemon2Latitude,pokemon2Longtitude), pokemon2Id, time2TillHideMS);

        Double pokemon3Latitude =56.86079807;
        Double pokemon3Longtitude = 60.63367367;
        int pokemon3Id = 311;
        long time3TillHideMS = 5143;
        MapMarkersUtils.addPokemonMarkerOnMap(mMap,this, new LatLng(pokemon3Latitude,pokemon3Longtitude), pokemon3Id, time3TillHideMS);

        Double neutralGymLatitude = 56.86226433;
        Double neutralGymLongtitude = 60.63414574;
        int neutralGymType= MapMarkersUtils.GYM_IS_NEUTRAL;
        MapMarkersUtils.addGymMarkerOnMap(mMap,this, new LatLng(neutralGymLatitude,neutralGymLongtitude), neutralGymType);

        Double valorGymLatitude = 56.86069249;
        Double valorGymLongtitude = 60.63547611;
        int valorGymType= MapMarkersUtils.GYM_IS_VALOR;
        MapMarkersUtils.addGymMarkerOnMap(mMap,this, new LatLng(valorGymLatitude,valorGymLongtitude), valorGymType);

        Double mysticGymLatitude = 56.86363671;
        Double mysticGymLongtitude = 60.63955307;
        int mysticGymType= MapMarkersUtils.GYM_IS_MYSTIC;
        MapMarkersUtils.addGymMarkerOnMap(mMap,this, new LatLng(mysticGymLatitude,mysticGymLongtitude), mysticGymType);

        Double instinctGymLatitude = 56.86452814;
        Double instinctGymLongtitude = 60.63234329;
        int instinctGymType= MapMarkersUtils.GYM_IS_INSTINCT;
        MapMarkersUtils.addGymMarkerOnMap(mMap,this, new LatLng(instinctGymLatitude,instinctGymLongtitude), instinctGymType);



        // The Handler posts to the calling thread's looper after a 10000 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MapMarkersUtils.removeExpiredPokemonMarkersFromMap();
            }
        }, 10000);
    }

    private void initMap() {
        // Both the map and a start point are required; otherwise it returns silently and relies on
        // the other caller to retry.
        if (mLocation == null || mMap == null) {
            return;
        }
        // If both permissions are denied, a toast is shown and the camera does not move.
        // setMyLocationEnabled is reached only when at least one permission is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
               &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this,getString(R.string.error_find),Toast.LENGTH_SHORT).show();
        } else {
            mMap.setMyLocationEnabled(true);
            LatLng myPosition = new LatLng(mLocation.getLatitude(),mLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 15));
            //Add current position marker
            MapMarkersUtils.addStartPointMarkerOnMap(mMap,this,myPosition);
        }
    }

    private void shareIt() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("text/plain");
        // The subject text comes from the flatui library's app_name resource, not from this app's
        // R.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(com.cengalabs.flatui.R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));

        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    /**
     * doInBackground runs reqPokemons on a worker thread and publishes each reported Pokemon.
     * onProgressUpdate adds its marker on the UI thread. The button is restored in onPostExecute
     * after a normal finish, or in onCancelled after a stop or failure.
     */
    class ScanPokemonsTask extends AsyncTask<Void,Pokemon,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // mLocation and mReqData are read once, when the scan starts; later taps do not
                // move a running scan.
                PokemonUtils.reqPokemons(mReqData, mLocation.getLatitude(),mLocation.getLongitude(),mStepLimit,new Consumer<Pokemon>(){
                    @Override
                    protected void accept (Pokemon  arg ){
                        publishProgress(arg);
                    }
                });
            }catch(RuntimeException e){
                // Cancelling itself makes onCancelled run instead of onPostExecute. A message
                // containing "thread interrupted" or "InterruptedIOException" is treated as a user
                // stop and leaves isScanFailed false; a null or any other message marks a failure.
                mScanTask.cancel(true);
                String message = e.getMessage();
                if(message == null || (!message.contains("thread interrupted") && !message.contains("InterruptedIOException"))){
                    isScanFailed=true;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            mScanButton.setText(getString(R.string.start_scan));
            mScanButton.clearAnimation();

        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);

            mScanButton.setText(getString(R.string.start_scan));
            mScanButton.clearAnimation();

            // The connection toast appears only for real failures; the flag is then cleared so a
            // later user stop does not repeat it.
            if(isScanFailed){
                Toast.makeText(MapsActivity.this,getString(R.string.check_inet)+" "+
                        getString(R.string.restart_application),Toast.LENGTH_SHORT).show();
            }

            isScanFailed=false;
        }

        @Override
        protected void onProgressUpdate(Pokemon... values) {
            // Each publishProgress call passes a single Pokemon, so only the first element is
            // read.
            Pokemon arg = values[0];
            MapMarkersUtils.addPokemonMarkerOnMap(mMap, MapsActivity.this, new LatLng(arg.latitude, arg.longitude), arg.id, arg.timeTillDie);
            super.onProgressUpdate(values);
        }
    }
}
