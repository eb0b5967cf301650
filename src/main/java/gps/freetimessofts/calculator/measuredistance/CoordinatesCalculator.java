/*
 * Activity that takes two latitude and longitude pairs typed by the user, shows the distance
 * between them in whole meters, and looks up a street address for each point. Calculate checks, in
 * order, location permission (API 23 and up only), whether location services are on, and whether a
 * network is connected; each failed check shows a prompt or toast instead of calculating. Address
 * lookups run in AsyncTasks and compare the resets counter, so a Reset from the options menu
 * discards lookups still in flight. A static Handler sets showFullad on a repeating timer, Reset
 * shows the interstitial ad only while that flag is set and the ad is loaded, and closing the ad
 * clears the flag and loads the next one.
 */
package gps.freetimessofts.calculator.measuredistance;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CoordinatesCalculator extends AppCompatActivity {

    /**
     * Inputs for point A (lata, longa) and point B (latb, longb).
     */
    EditText lata, longa, latb, longb;
    TextView resultvalue;
    TextView addressa, addressb;
    Button Calbtn;
    LocationManager lm;
    /**
     * Last successfully parsed coordinates; a field is written only when its pair parses, so a
     * value can be left over from an earlier click.
     */
    Double lon1, lon2, lat1, lat2;
    /**
     * Counts resets, so that a lookup started before a Reset does not fill the cleared address.
     */
    int resets;


    /**
     * Loaded in onCreate and loaded again by adListener after each close.
     */
    private InterstitialAd interstitialAd;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final static int locationpermissionId = 2;
    /**
     * Set when the user denies the request, so that onResume stops asking.
     */
    boolean locationpermissiondenied;

    /**
     * Static, so the handler and runnable outlive a single instance of the activity;
     * restartHandler removes the old runnable before replacing both.
     */
    private static  Handler adhandler;
    private static  Runnable adrunnable;
    /**
     * Set by the timer runnable and cleared when an ad closes; it gates showing the ad on Reset.
     */
    private static boolean showFullad=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinates_calculator);

        // Starts the ad timer, so the flag is first set about 50 ms after creation.
        restartHandler();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.fullscreenads));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(adListener);
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lata = findViewById(R.id.callatavalue);
        longa = findViewById(R.id.callongavalue);
        latb = findViewById(R.id.callatbvalue);
        longb = findViewById(R.id.callongbvalue);
        resultvalue = findViewById(R.id.calresult);
        addressa = findViewById(R.id.calpointaaddress);
        addressb = findViewById(R.id.calpointbaddress);
        Calbtn = findViewById(R.id.calculatebtn);

        // Both branches below parse and measure in the same way; only the API 23 and up branch
        // checks the runtime permission, because older versions grant permissions at install time.
        Calbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each point stays null unless both of its fields are non-empty and parse, and a
                // distance is shown only when both points exist.
                Location atol = null, btol = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isLocationpermissiongranted()) {
                        if (isLocationEnabled()) {
                            if (isInternetOn()) {
                                // If either field of a pair is empty, that point is skipped
                                // without a message; a toast appears only when the text fails to
                                // parse as a double.
                                if (longa.getText() != null && !longa.getText().toString().equals("")
                                        && lata.getText() != null && !lata.getText().toString().equals("")) {
                                    try {
                                        lon1 = Double.parseDouble(longa.getText().toString());
                                        lat1 = Double.parseDouble(lata.getText().toString());
                                        // A Location with an empty provider name serves only to
                                        // hold the coordinates so that distanceTo can be called.
                                        atol = new Location("");
                                        atol.setLatitude(lat1);
                                        atol.setLongitude(lon1);
                                        // The address lookup for A starts before the distance is
                                        // computed and fills addressa later, when the background
                                        // task finishes.
                                        showLocationName(addressa, lon1, lat1);
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(CoordinatesCalculator.this, getResources().getString(R.string.invalidcoordinates), Toast.LENGTH_LONG).show();
                                    }
                                }
                                if (longb.getText() != null && !longb.getText().toString().equals("")
                                        && latb.getText() != null && !latb.getText().toString().equals("")) {
                                    try {
                                        lon2 = Double.parseDouble(longb.getText().toString());
                                        lat2 = Double.parseDouble(latb.getText().toString());
                                        btol = new Location("");
                                        btol.setLatitude(lat2);
                                        btol.setLongitude(lon2);
                                        showLocationName(addressb, lon2, lat2);
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(CoordinatesCalculator.this, getResources().getString(R.string.invalidcoordinates), Toast.LENGTH_LONG).show();
                                    }
                                }

                                if (atol != null && btol != null) {
                                    // distanceTo returns meters as a float and Math.round(float)
                                    // gives an int, so 1234.6 is shown as "1235 meters". If either
                                    // point is missing, the result view keeps its previous text.
                                    int value = Math.round(atol.distanceTo(btol));
                                    resultvalue.setText(Integer.toString(value)+" meters");
                                }
                            } else {
                                Toast.makeText(CoordinatesCalculator.this, getResources().getString(R.string.nointernet), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            askforgps();
                        }
                    } else {
                        askforlocationpermission();
                    }
                } else {
                    // Below API 23 there is no runtime permission to check, so only location
                    // services and the network are tested.
                    if (isLocationEnabled()) {
                        if (isInternetOn()) {
                            if (longa.getText() != null && !longa.getText().toString().equals("")
                                    && lata.getText() != null && !lata.getText().toString().equals("")) {
                                try {
                                    lon1 = Double.parseDouble(longa.getText().toString());
                                    lat1 = Double.parseDouble(lata.getText().toString());
                                    atol = new Location("");
                                    atol.setLatitude(lat1);
                                    atol.setLongitude(lon1);
                                    showLocationName(addressa, lon1, lat1);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(CoordinatesCalculator.this, getResources().getString(R.string.invalidcoordinates), Toast.LENGTH_LONG).show();
                                }
                            }

                            if (longb.getText() != null && !longb.getText().toString().equals("")
                                    && latb.getText() != null && !latb.getText().toString().equals("")) {
                                try {
                                    lon2 = Double.parseDouble(longb.getText().toString());
                                    lat2 = Double.parseDouble(latb.getText().toString());
                                    btol = new Location("");
                                    btol.setLatitude(lat2);
                                    btol.setLongitude(lon2);
                                    showLocationName(addressb, lon2, lat2);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(CoordinatesCalculator.this, getResources().getString(R.string.invalidcoordinates), Toast.LENGTH_LONG).show();
                                }
                            }
                            if (atol != null && btol != null) {
                                int value = Math.round(atol.distanceTo(btol));
                                resultvalue.setText(Integer.toString(value)+" meters");
                            }
                        } else {
                            Toast.makeText(CoordinatesCalculator.this, getResources().getString(R.string.nointernet), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        askforgps();
                    }
                }
            }
        });
    }

    /**
     * Prompts again on every resume until the user denies the permission; after that only
     * Calculate asks, as the dialog's closing resumes the activity. The permission request comes
     * first, and the GPS dialog shows only once permission is held.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isLocationpermissiongranted()) {
                if (!locationpermissiondenied) {
                    askforlocationpermission();
                }
            } else if (!isLocationEnabled()) {
                askforgps();
            }
        } else {
            if (!isLocationEnabled()) {
                askforgps();
            }
        }
    }

    /**
     * Keeps a single repeating timer: the runnable sets showFullad about 50 ms after this call and
     * then again every 20 seconds, reposting itself each time.
     */
    public void restartHandler(){
        // The fields are static, so a runnable from an earlier instance can still be queued;
        // removing it first stops two chains from running together.
        if(adhandler!=null)
            adhandler.removeCallbacks(adrunnable);
        // new Handler() binds to the calling thread's looper, which is the main thread when the
        // call comes from onCreate.
        adhandler=new Handler();
        adrunnable=new Runnable() {
            @Override
            public void run() {
                showFullad=true;
                // Reposting sets the flag again each period, so after an ad closes and clears it,
                // Reset can show another ad once the next 20-second tick has run.
                adhandler.postDelayed(this,20000);
            }
        };
        adhandler.postDelayed(adrunnable,50);
    }

    /**
     * Requests only fine location; the answer arrives in onRequestPermissionsResult under
     * locationpermissionId.
     */
    public void askforlocationpermission()
    {
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},locationpermissionId);
    }
    /**
     * Fine or coarse location is enough to count as granted, so a user who holds only coarse
     * location passes this check.
     */
    public boolean isLocationpermissiongranted(){
        boolean isLocationgranted=false;
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)
        {
            isLocationgranted=true;
        }
        return isLocationgranted;
    }
    /**
     * Location counts as enabled when either the GPS or the network provider is on; a null
     * LocationManager gives false.
     */
    public boolean isLocationEnabled(){
        boolean isLocationEnabled=false;
        LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(locationManager!=null)
        {
            // Returns true if either the GPS or the network provider is enabled.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                isLocationEnabled=true;
            }
        }
        return isLocationEnabled;
    }
    /**
     * Builds a new dialog on every call rather than reusing one.
     */
    public void askforgps()
    {
        askGpsDialog().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case locationpermissionId: // if its location request.
            {
                // The flag ends with the value of the last entry; for the single permission
                // requested, that is the fine-location answer. An empty result array, which comes
                // back when the request is interrupted, leaves the flag unchanged, so onResume
                // asks again.
                for (int grantResult : grantResults)
                {
                    locationpermissiondenied = grantResult != PackageManager.PERMISSION_GRANTED;
                }
                return;
            }
        }
    }

    /**
     * Returns the most accurate last fix across the enabled providers, or null when no provider
     * has a fix or neither location permission is held.
     */
    private Location getLastKnownLocation() {
        if(lm==null){
            Log.e("LOCATION MANAGER","was null");
            // Fetches the LocationManager again if the field was never set; a second null check
            // follows because the service can still be missing.
            lm=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if(lm==null){
            return null;
        }
        Log.e("LOCATION MANAGER","not null block");
        List<String> providers = lm.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Log.d("PROVIDER found", provider);
            // The permission is checked on each pass, and the method returns null at the first
            // provider when neither fine nor coarse location is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
                return null;
            Location l = lm.getLastKnownLocation(provider);
            if (l == null) {
                Log.d("l","is null");
                continue;
            }

            // getAccuracy is a radius in meters, so a smaller value is better; for example, a GPS
            // fix at 8 replaces a network fix at 40. On equal accuracy, the earlier provider's fix
            // is kept.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                Log.d("BestLoaction", "is " + l);
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Reset clears all seven views; it can first show the interstitial ad.
        if(item.getItemId()==R.id.resetmenu) {
            // The ad appears only when it has finished loading and the timer flag is set, so two
            // quick Resets show at most one ad.
            if (interstitialAd.isLoaded() && showFullad) {
                interstitialAd.show();
            }
            // The counter goes up before the views are cleared, so any lookup still running sees a
            // different count in onPostExecute and drops its address.
            resets++;
            lata.setText("");
            longa.setText("");
            latb.setText("");
            longb.setText("");
            resultvalue.setText("");
            addressb.setText("");
            addressa.setText("");
        } else if(item.getItemId()==R.id.aboutmenu) {
            startActivity(new Intent(CoordinatesCalculator.this, About.class));
        } else if(item.getItemId()==R.id.impressummenu) {
            startActivity(new Intent(CoordinatesCalculator.this, Impressum.class));
        }
        // Each item falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.calmenu,menu);
        return true;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a missing
     * service or no active network gives false.
     */
    public boolean isInternetOn() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Runs on the AsyncTask worker thread from showLocationName. The parameters come as longitude
     * then latitude, while getFromLocation takes latitude first.
     */
    public String getLocationName(double lon, double lat) {

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // Asks for at most one match.
            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);

            if (addresses != null && addresses.size() > 0) {
                    // Only the first address line of the first match is used; no match, or a match
                    // with no first line, gives null, and the view is left unchanged.
                    String address= addresses.get(0).getAddressLine(0);
                    if(address!=null){
                        Log.w("Location name",address);
                        return address;
                    }
                        return null;
            }
            return null;
        } catch (IOException e) {
            // The catch runs on the worker thread, so the toast is posted to the UI thread through
            // runOnUiThread.
            runOnUiThread(lookupfailed);
            Log.e("Error occured", "at location name");
            return null;
        }
        catch (Exception e){
            // Also covers the IllegalArgumentException that Geocoder throws for out-of-range
            // input; for example, a typed latitude of 95 lands here and shows the same toast.
            runOnUiThread(lookupfailed);
            Log.e("Error occured", "at location name");
            return null;
        }
    }

    /**
     * Geocoder waits on the network, so the lookup runs off the main thread and the address is
     * shown when it comes back. A null result, or a Reset in between, leaves the view as it is.
     */
    public void showLocationName(final TextView view, final double lon, final double lat) {
        // Captures the counter at the start of the lookup; onPostExecute writes the address only
        // if no Reset has changed it since.
        final int reset = resets;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The lookup itself runs on the AsyncTask's background thread.
                return getLocationName(lon, lat);
            }

            @Override
            protected void onPostExecute(String address) {
                if (address != null && reset == resets) {
                    view.setText(address);
                }
            }
        }.execute();
    }

    /** A failed lookup's toast, posted from the lookup's background thread. */
    private final Runnable lookupfailed = new Runnable() {
        @Override
        public void run() {
            // Uses the same message as a parse failure in the click handler, but shown for the
            // short duration.
            Toast.makeText(CoordinatesCalculator.this, getResources().getString(R.string.invalidcoordinates), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The positive button opens the system location settings; when the user comes back, onResume
     * checks again and shows a new dialog if location is still off.
     */
    public Dialog askGpsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.gpsneeded));
        alertDialogBuilder.setView(getLayoutInflater().inflate(R.layout.askgpsdialog, null));
        alertDialogBuilder
                .setPositiveButton(getResources().getString(R.string.tothesetting),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(CoordinatesCalculator.this, "Turn on the GPS", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
        alertDialogBuilder
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Cancel only dismisses the dialog, and the next resume or
                                // Calculate shows a new one.
                                dialog.cancel();
                            }
                        });
        return alertDialogBuilder.create();
    }
    /**
     * Runs when an interstitial ad is closed.
     */
    private   AdListener adListener=new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Clearing the flag means the next ad waits for the timer's next tick, which is up to
            // 20 seconds away.
            showFullad=false;
            // Starts loading the next ad right away, so it can be ready by the time the flag is
            // set again.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    };
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the timer when the user leaves with Back; onDestroy removes the runnable as well.
        if(adhandler!=null)
            adhandler.removeCallbacks(adrunnable);
    }
    @Override
    protected void onDestroy() {
        // Stops the self-reposting runnable however the activity ends, not only on back.
        super.onDestroy();
        if(adhandler!=null)
            adhandler.removeCallbacks(adrunnable);
    }
    /**
     * Written by the callbacks in getCurrentLoc.
     */
    Location loc = null;
    /**
     * Starts an asynchronous last-location request and returns loc as it stands at the moment of
     * return; the success or failure callback updates loc later, on the main thread.
     */
    private Location getCurrentLoc() {
        Log.e("Get current", "Loc called");
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("Get loc", "returned");
            return null;
        }
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            Log.w("Current Location is ", location.toString());
                            // Only a non-null location overwrites loc, so a null result keeps the
                            // earlier value.
                            loc = location;
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("Current Loc", "failed");
                // A failed request clears any earlier value.
                loc = null;
            }
        });
        return loc;
    }

}
