/*
 * Drives the app's launcher activity through Robolectric the way a user would. Each test fills the
 * four coordinate fields, clicks calculate, and checks the result text, toasts, permission
 * requests, dialogs and menu screens. launch() starts the activity and optionally grants location
 * permissions. It also sends AsyncTask work to a paused executor, so address lookups run only when
 * a test calls lookup(). The NorthernGeocoder shadow is switched on per test through @Config and
 * stands in for the platform geocoder. The helpers share the activity and controller fields that
 * launch() sets.
 */
package gps.freetimessofts.calculator.measuredistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesCalculatorTest {

    /** The host's geocoding service: it knows an address north of latitude 50 only, and fails above 80. */
    @Implements(Geocoder.class)
    public static class NorthernGeocoder {
        /**
         * Becomes true once any call arrives on the main looper's thread; the |= keeps it true
         * even after later background calls.
         */
        static boolean askedOnMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // With the test inputs: latitude 85 throws, 48.856613 returns an empty list, and
            // 52.520008 returns a single address.
            if (lat > 80) throw new IOException("service not available");
            if (lat < 50) return Collections.emptyList();
            Address address = new Address(Locale.getDefault());
            // Java's default double formatting yields "Street at 52.520008, 13.404954", which the
            // address test compares against exactly.
            address.setAddressLine(0, "Street at " + lat + ", " + lon);
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * Kept so a test can drive lifecycle steps such as pause and resume after launch.
     */
    private ActivityController<? extends Activity> controller;
    /** Runs the address lookups on a background thread when a test calls lookup(). */
    private final PausedExecutorService lookups = new PausedExecutorService();

    /** Starts the manifest's launcher activity as the launcher would. */
    private Activity launch(boolean permitted) throws Exception {
        if (permitted) {
            // Granted before the activity is built, so its resume-time checks already see them;
            // launch(false) leaves them out to exercise the permission request path.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Resolving the launcher entry from the manifest lets the test start whatever activity the
        // app declares rather than a hard-coded class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        // Must precede setup() so any task started during create or resume also lands on the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup();
        activity = controller.get();
        // Runs work posted to the main looper during startup, such as a dialog shown on resume,
        // before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the pending address lookups finish and their results reach the views. */
    private void lookup() {
        // Order matters: runAll executes the queued background lookups, and only then does idling
        // deliver their posted results to the views.
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * A field set to "" is passed through unchanged, which the empty-field test relies on.
     */
    private void calculate(String lata, String longa, String latb, String longb) {
        view(R.id.callatavalue).setText(lata);
        view(R.id.callongavalue).setText(longa);
        view(R.id.callatbvalue).setText(latb);
        view(R.id.callongbvalue).setText(longb);
        activity.findViewById(R.id.calculatebtn).performClick();
    }

    @Test
    public void launcherStartsCalculatorWithResetOnTheActionBar() throws Exception {
        assertTrue(launch(true) instanceof CoordinatesCalculator);
        for (int id : new int[]{R.id.callatavalue, R.id.callongavalue, R.id.callatbvalue, R.id.callongbvalue,
                R.id.calresult, R.id.calpointaaddress, R.id.calpointbaddress, R.id.calculatebtn}) {
            assertNotNull(activity.findViewById(id));
        }
        assertNotNull(((CoordinatesCalculator) activity).getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.resetmenu));
    }

    @Test
    public void calculateGivesTheDistanceInWholeMetres() throws Exception {
        launch(true);
        calculate("52.520008", "13.404954", "48.856613", "2.352222");
        // The expected text is a whole number followed by " meters", with no decimal part.
        assertEquals("879695 meters", view(R.id.calresult).getText().toString());
    }

    @Test
    @Config(shadows = NorthernGeocoder.class)
    public void calculateShowsEachAddressTheGeocoderFinds() throws Exception {
        launch(true);
        // Pre-filled so the test can show that point B, at latitude 48.856613 where the geocoder
        // finds nothing, leaves the view untouched.
        view(R.id.calpointbaddress).setText("before");
        calculate("52.520008", "13.404954", "48.856613", "2.352222");
        lookup();
        assertEquals("Street at 52.520008, 13.404954", view(R.id.calpointaaddress).getText().toString());
        assertEquals("before", view(R.id.calpointbaddress).getText().toString());
        // The lookup ran on the paused executor's thread, so the flag stayed false.
        assertFalse(NorthernGeocoder.askedOnMainThread);

        // Latitude 85 makes the shadow throw; the expected outcome is the invalid-coordinates
        // toast, with point A's earlier address left in place.
        calculate("85", "13.404954", "48.856613", "2.352222");
        lookup();
        assertEquals(app.getString(R.string.invalidcoordinates), ShadowToast.getTextOfLatestToast());
        assertEquals("Street at 52.520008, 13.404954", view(R.id.calpointaaddress).getText().toString());
    }

    @Test
    public void badCoordinateToastsAndEmptyFieldIsSkipped() throws Exception {
        launch(true);
        // An empty field produces neither a toast nor a result, while non-numeric text produces
        // the toast and still no result.
        calculate("", "13.404954", "48.856613", "2.352222");
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", view(R.id.calresult).getText().toString());

        calculate("abc", "13.404954", "48.856613", "2.352222");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.invalidcoordinates)));
        assertEquals("", view(R.id.calresult).getText().toString());
    }

    @Test
    public void missingPermissionIsRequestedOnResumeAndOnClick() throws Exception {
        launch(false);
        // Without the permissions, resume alone triggers a request for fine location under the
        // activity's request code.
        ShadowActivity.PermissionsRequest onResume = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CoordinatesCalculator.locationpermissionId, onResume.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, onResume.requestedPermissions[0]);

        // After a denial, a further pause and resume must not ask again (the same request object
        // stays the latest), but clicking calculate must ask again.
        activity.onRequestPermissionsResult(CoordinatesCalculator.locationpermissionId, onResume.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertSame(onResume, shadowOf(activity).getLastRequestedPermission());

        calculate("52.520008", "13.404954", "48.856613", "2.352222");
        assertNotSame(onResume, shadowOf(activity).getLastRequestedPermission());
        assertEquals("", view(R.id.calresult).getText().toString());
    }

    @Test
    public void locationOffShowsTheGpsDialogOnResumeAndOnClick() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are disabled so that location counts as off during the launch's resume.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch(true);
        AlertDialog onResume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gpsneeded), shadowOf(onResume).getTitle().toString());
        // The negative button is expected to dismiss the dialog; idling processes the dismissal
        // before isShowing is checked.
        onResume.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(onResume.isShowing());

        calculate("52.520008", "13.404954", "48.856613", "2.352222");
        AlertDialog onClick = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking calculate must raise a new dialog instead of reusing the one from resume.
        assertNotSame(onResume, onClick);
        // The positive button is expected to show a toast and open the system location settings
        // screen.
        onClick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Turn on the GPS", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("", view(R.id.calresult).getText().toString());
    }

    @Test
    public void offlineClickToastsNoInternet() throws Exception {
        launch(true);
        // A null active network stands in for being offline; it is set after launch, so only the
        // click sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        calculate("52.520008", "13.404954", "48.856613", "2.352222");
        assertEquals(app.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertEquals("", view(R.id.calresult).getText().toString());
    }

    @Test
    @Config(shadows = NorthernGeocoder.class)
    public void resetClearsFieldsResultAndAddresses() throws Exception {
        launch(true);
        calculate("52.520008", "13.404954", "48.856613", "2.352222");
        // Filled by hand so reset must clear them. The following lookup() then runs the lookups
        // queued by the earlier calculate, so their results must not refill the views either.
        view(R.id.calpointaaddress).setText("A");
        view(R.id.calpointbaddress).setText("B");
        shadowOf(activity).clickMenuItem(R.id.resetmenu);
        lookup();
        for (int id : new int[]{R.id.callatavalue, R.id.callongavalue, R.id.callatbvalue, R.id.callongbvalue,
                R.id.calresult, R.id.calpointaaddress, R.id.calpointbaddress}) {
            assertEquals("", view(id).getText().toString());
        }
    }

    @Test
    public void menuOpensAboutAndImpressum() throws Exception {
        launch(true);
        // Each pair holds a menu item id and the string its screen is expected to show.
        int[][] items = {{R.id.aboutmenu, R.string.abouttext}, {R.id.impressummenu, R.string.impressumtext}};
        for (int[] item : items) {
            shadowOf(activity).clickMenuItem(item[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Builds the activity that the menu click requested, using the class named in the
            // intent's component.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            // The expected text is read from the first child of the content view, which the cast
            // requires to be a TextView.
            TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(app.getString(item[1]), text.getText().toString());
        }
    }
}
