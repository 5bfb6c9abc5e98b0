/*
 * Drives the real activities end to end under Robolectric against GameServer. setUp launches the
 * server once as a separate JVM, and stopServer kills it after the class. The helpers chain
 * together: login clicks a launcher button and fills the form, signIn waits for the MapsActivity
 * intent, openMap builds MapsActivity and can feed it a location fix, and scan presses the scan
 * button and waits for it to revert. All asynchronous work is awaited through waitUntil.
 */
package ru.melnonex.pokemonfinder.activity;

import android.Manifest;
import android.content.*;
import android.location.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import ru.melnonex.pokemonfinder.model.Pokemon;
import ru.melnonex.pokemonfinder.utils.*;
import ru.melnonex.pokemonfinderpro.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app from its launcher on, against the server stand-in that it starts. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final double LAT = 56.8620, LNG = 60.6360;
    /**
     * Static, so one server process serves every test. A test that stops it leaves this null, and
     * the next setUp then starts a fresh one.
     */
    private static Process sServer;
    /**
     * JUnit creates a new instance per test, so each test gets its own MapsActivity.
     */
    private ActivityController<MapsActivity> mController;
    private GoogleMap mMap;

    @Before
    public void setUp() throws Exception {
        if (sServer == null) {
            sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/GameServer.java")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Blocks until the server prints its listening line, so no request races its bind.
            new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (sServer != null) {
            sServer.destroy();
            sServer.waitFor();
            sServer = null;
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s and idles the main looper each round so that posted
        // runOnUiThread work and getMapAsync callbacks run. waitUntil(() -> true) therefore just
        // drains the looper once.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String field(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks the provider on the launcher and, given a user, submits the form. */
    private static LoginActivity login(ReqData.PROVIDER provider, String user, String passwd) {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ((ViewGroup) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(provider.ordinal()).performClick();
        // The intent that StartActivity fired builds LoginActivity, so it carries
        // LOGIN_TYPE_EXTRA.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // A null user only opens the form, so tests can read what it prefilled.
        if (user != null) {
            ((EditText) login.findViewById(R.id.ptcLogin)).setText(user);
            ((EditText) login.findViewById(R.id.ptcPassword)).setText(passwd);
            login.findViewById(R.id.submit_btn).performClick();
        }
        return login;
    }

    private static Intent signIn() throws Exception {
        LoginActivity login = login(ReqData.PROVIDER.PTC, "ash", "pikachu");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    private MapsActivity openMap(boolean fix) throws Exception {
        if (mController == null) {
            // Built lazily, so a second openMap call in the same test, such as openMap(true) after
            // granting permission, reuses the same activity.
            mController = Robolectric.buildActivity(MapsActivity.class, signIn()).setup();
        }
        MapsActivity activity = mController.get();
        // getMapAsync posts its callback, so mMap is set only after the later drain at the end.
        waitUntil(() -> true);
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> mMap = map);
        if (fix) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(LAT);
            location.setLongitude(LNG);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        }
        waitUntil(() -> true);
        return activity;
    }

    private List<String> scan(MapsActivity activity) throws Exception {
        Button scan = (Button) activity.findViewById(R.id.scan_btn);
        scan.performClick();
        assertEquals(text(R.string.stop_scan), scan.getText().toString());
        // The button reads stop_scan while a scan runs and returns to start_scan when it ends, and
        // that is how completion is judged.
        waitUntil(() -> scan.getText().toString().equals(text(R.string.start_scan)));
        // The start-point marker has no title, so it appears here as null.
        return mMap.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    @Test
    public void goodAccountOpensTheMapAndTheLauncherThenFillsItInForItsProviderOnly() throws Exception {
        Intent intent = signIn();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(((ReqData) intent.getSerializableExtra(LoginActivity.REQ_DATA_EXTRA)).token);
        // Reopening PTC prefills the password that signIn saved, while GOOGLE's fields stay empty
        // because the keys are per provider.
        assertEquals("pikachu", field(login(ReqData.PROVIDER.PTC, null, null), R.id.ptcPassword));
        assertEquals("", field(login(ReqData.PROVIDER.GOOGLE, null, null), R.id.ptcLogin));
    }

    @Test
    public void badSignInShowsWhyAndUnlocksTheForm() throws Exception {
        LoginActivity login = login(ReqData.PROVIDER.PTC, "ash", "");
        assertTrue(login.findViewById(R.id.submit_btn).isEnabled());
        login = login(ReqData.PROVIDER.PTC, "ash", "wrong");
        waitUntil(() -> toast() != null);
        assertEquals(text(R.string.error_auth), toast());
        assertTrue(login.findViewById(R.id.submit_btn).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The toast is checked without waiting, so the network check happens before any request is
        // sent.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.submit_btn).performClick();
        assertEquals(text(R.string.check_inet), toast());
    }

    @Test
    public void locationFixAndTapSetTheStartPoint() throws Exception {
        // With fine location denied, openMap(false) asks for permissions. The request is then
        // answered with two grants, 0 being PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity activity = openMap(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        View mapView = openMap(true).findViewById(R.id.map);
        assertEquals(LNG, mMap.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertTrue(mMap.isMyLocationEnabled());
        // A lift right of centre maps to a point east of the camera target. That point must become
        // the only marker and the new camera target.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f, 0));
        assertEquals(1, mMap.getMarkers().size());
        assertEquals(mMap.getCameraPosition().target.longitude, mMap.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertTrue(mMap.getCameraPosition().target.longitude > LNG);
    }

    @Test
    public void scanShowsTheCreaturesWithinReachThatHaveNotHidden() throws Exception {
        List<String> titles = scan(openMap(true));
        // Three creatures plus the untitled start point.
        assertEquals(4, titles.size());
        assertTrue(titles.containsAll(Arrays.asList(null, "138", "18", "311")));
        // Index 1 is the first creature, because the start point's marker was added first.
        assertTrue(mMap.getMarkers().get(1).getSnippet().matches("Hides in \\d+:\\d\\d"));
    }

    @Test
    public void pressingScanAgainStopsTheScanBeforeTheNextRequest() throws Exception {
        Button scan = (Button) openMap(true).findViewById(R.id.scan_btn);
        scan.performClick();
        scan.performClick();
        assertEquals(text(R.string.start_scan), scan.getText().toString());
        List<Integer> found = new ArrayList<>();
        // Runs reqPokemons on the test thread over 5 rings. The consumer raises the stop flag at
        // its first creature.
        PokemonUtils.reqPokemons((ReqData) signIn().getSerializableExtra(LoginActivity.REQ_DATA_EXTRA), LAT, LNG, 5, new Consumer<Pokemon>() {
            @Override
            protected void accept(Pokemon pokemon) {
                found.add(pokemon.id);
                PokemonUtils.setStopSearchingFlag(true);
            }
        });
        // the first point's answer is handed on whole; the creature further off is never asked for
        assertEquals(Arrays.asList(138, 18), found);
        assertNull(toast());
    }

    @Test
    public void scanWithTheServerDownShowsTheError() throws Exception {
        MapsActivity activity = openMap(true);
        // sServer becomes null here, so the next test's setUp restarts the server.
        stopServer();
        scan(activity);
        assertEquals(text(R.string.check_inet) + " " + text(R.string.restart_application), toast());
    }

    @Test
    public void scanWithNoStartPointShowsTheDialog() throws Exception {
        openMap(false).findViewById(R.id.scan_btn).performClick();
        assertEquals(text(R.string.location_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void shareOpensAChooser() throws Exception {
        MapsActivity activity = openMap(false);
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(text(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(R.string.share_msg), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(text(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void recreatedMapKeepsTheSession() throws Exception {
        openMap(false);
        // After recreate, a single location listener shows that the destroyed activity's listener
        // was released.
        mController.recreate();
        assertEquals(1, shadowOf((LocationManager) mController.get().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
        // The same controller is reused, so the scan runs in the recreated activity on its kept
        // session.
        assertTrue(scan(openMap(true)).contains("138"));
        assertNull(toast());
    }
}
