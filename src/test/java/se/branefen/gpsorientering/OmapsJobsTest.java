/*
 * Drives the online map archive screens and the wizard's country guess under Robolectric, against
 * the web server WebStub starts and a Firebase store kept in a temporary folder. Search screens
 * record an intent, and each next screen is built from it with RaceFixture.open. Most loading
 * happens in background tasks, so tests poll with await, which idles the main looper between
 * checks. The import test follows the whole path from the main screen's add button through wizard,
 * search and map page, checks the stored image and calibration, then passes result code 219 back
 * up the chain.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CloudTestSupport.db;
import static se.branefen.gpsorientering.CloudTestSupport.local;
import static se.branefen.gpsorientering.CourseFixture.click;
import static se.branefen.gpsorientering.RaceFixture.open;

/** The online map archive (Omaps) jobs and the map wizard's country guess (the wizard's start and sources: MapJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class OmapsJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application, set in setUp and used to build every intent.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new folder under the firebase.stub.dir property.
        System.setProperty("firebase.stub.dir", tmp.newFolder().getPath());
        // Started before any screen, since the screens fetch archive data and the country guess as
        // they open.
        webstub.WebStub.start();
        app = RuntimeEnvironment.getApplication();
        // The folders that the app's start makes.
        local("mapids").mkdirs();
    }

    /**
     * Runs both before and after every test, so a client address set by countryGuessRules never
     * reaches another test.
     */
    @After
    @Before
    public void clearClientAddress() {
        System.clearProperty("webstub.clientip");
    }

    /** Waits, a few seconds at most, for the background tasks until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about five seconds, idling the main looper each
        // round so posted results reach the views.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle before the assert, so a result posted during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** A signed-in user whose account the server holds as premium, read by the app's PremiumStatus. */
    static void premiumUser() {
        // Creating the user also signs them in, which the next line relies on for the uid.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna@example.se", "hemligt1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Marks the account premium in the server data, so the wizard lets the archive source
        // through.
        assertTrue(CloudTestSupport.premiumWith(uid, "type", "premium"));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a HashMap; a row is shown as its "name" and "infomap" values
            // joined by " | ".
            HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(i);
            rows.add(row.get("name") + " | " + row.get("infomap"));
        }
        return rows;
    }

    private static void select(Spinner spinner, String label) {
        // Selects the item whose text equals the label; the assert fails if none matches.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(label))
                spinner.setSelection(i);
        assertEquals(label, spinner.getSelectedItem().toString());
    }

    @Test
    public void searchByPositionListsTheMapsWithinDistanceFromYear() throws Exception {
        OmapsSearchActivity search = open(OmapsSearchActivity.class, new Intent(app, OmapsSearchActivity.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3);
        fix.setLongitude(18.1);
        // The fix is queued and delivered by the idle that follows, before the search uses the
        // position.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        select(search.findViewById(R.id.maxdistance), "10 km");
        select(search.findViewById(R.id.fromYear), "2015");
        search.findViewById(R.id.buttonSearchFromLocation).performClick();
        // The list is started for a result with request code 41.
        ShadowActivity.IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(41, started.requestCode);

        OmapsListActivity list = open(OmapsListActivity.class, started.intent);
        ListView view = list.findViewById(R.id.webtablelist);
        // The list fills in the background, and its adapter is set only once the data is in.
        await(() -> view.getAdapter() != null);
        // Only maps within 10 km from 2015 on are listed.
        assertEquals(List.of("Hellasgården | Stockholms OK, 2021", "Nackareservatet | Nacka OK, 2015"), rows(view));

        shadowOf(view).performItemClick(1);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(OmapsMapActivity.class.getName(), page.getComponent().getClassName());
        // A tap opens the map page with the archive id of the tapped row.
        assertEquals("1002", page.getStringExtra("id"));
    }

    @Test
    public void searchByIdOpensTheMapsPageButNotForAnEmptyId() {
        OmapsSearchActivity search = open(OmapsSearchActivity.class, new Intent(app, OmapsSearchActivity.class));
        search.findViewById(R.id.buttonSearchWithID).performClick();
        // An empty id starts nothing.
        assertNull(shadowOf(search).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.omaps_id)).setText("1001");
        search.findViewById(R.id.buttonSearchWithID).performClick();
        ShadowActivity.IntentForResult page = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(OmapsMapActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("1001", page.intent.getStringExtra("id"));
        // The map page is started for a result with request code 42, unlike the position search's
        // 41.
        assertEquals(42, page.requestCode);
    }

    @Test
    public void mapsPageShowsTheDetailsAndThePreview() throws Exception {
        OmapsMapActivity page = open(OmapsMapActivity.class, new Intent(app, OmapsMapActivity.class).putExtra("id", "1001"));
        // The details and preview load in the background; the preview showing as a bitmap means
        // both are in.
        await(() -> page.imageView.getDrawable() instanceof BitmapDrawable);
        assertEquals("Hellasgården", ((TextView) page.findViewById(R.id.mapName)).getText().toString());
        assertEquals("Stockholms OK", ((TextView) page.findViewById(R.id.mapOwner)).getText().toString());
        assertEquals("2021", ((TextView) page.findViewById(R.id.mapYear)).getText().toString());
        assertEquals("1:10.000", ((TextView) page.findViewById(R.id.mapScale)).getText().toString());
        // The preview is the smallest image with a side of 1024 or more.
        assertEquals(1200, ((BitmapDrawable) page.imageView.getDrawable()).getBitmap().getWidth());

        page.findViewById(R.id.open_omaps).performClick();
        // Opens the archive's own page for the same id in a browser.
        assertEquals("https://www.omaps.net/?id=1001", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void importSavesTheImageCalibratedFromTheArchiveAndTheMapsTabListsIt() throws Exception {
        // Sets a server version value in the database before the app starts.
        FirebaseDatabase.getInstance().getReference("system").child("server_version").setValue(5);
        premiumUser();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the static instance makes the main screen build its course list as at a fresh
        // start.
        CourseListFragment.instance = null; // a new process
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.fab).performClick();
        // Context menu item 2, shown by the add button, starts the wizard.
        main.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new org.robolectric.fakes.RoboMenuItem(2));
        ShadowActivity.IntentForResult toWizard = shadowOf(main).getNextStartedActivityForResult();
        MapWizardActivity wizard = open(MapWizardActivity.class, toWizard.intent);
        // The wizard waits for the country guess, which the web server answers with Sweden.
        await(() -> wizard.countryGroup.getCheckedRadioButtonId() == R.id.sweden);
        wizard.findViewById(R.id.country).performClick();
        wizard.swedenGroup.check(R.id.omaps);
        wizard.findViewById(R.id.source).performClick();
        ShadowActivity.IntentForResult toSearch = shadowOf(wizard).getNextStartedActivityForResult();
        OmapsSearchActivity search = open(OmapsSearchActivity.class, toSearch.intent);
        ((EditText) search.findViewById(R.id.omaps_id)).setText("1002");
        search.findViewById(R.id.buttonSearchWithID).performClick();
        ShadowActivity.IntentForResult toPage = shadowOf(search).getNextStartedActivityForResult();
        OmapsMapActivity page = open(OmapsMapActivity.class, toPage.intent);
        // Import is possible only once the page has loaded.
        await(() -> page.imageView.getDrawable() instanceof BitmapDrawable);

        page.findViewById(R.id.importera).performClick();
        // The import runs in the background; it is done when a dialog titled import_ok shows.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.import_ok).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog imported = ShadowAlertDialog.getLatestAlertDialog();
        File mapids = local("mapids");
        // The new map's id is the name of its xml file.
        String id = mapids.list((d, n) -> n.endsWith(".xml"))[0].replace(".xml", "");
        // The widest image, saved under the new map id.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/webstub/data/omaps/images/1002-1600.jpeg").toPath()),
                Files.readAllBytes(new File(mapids, id + ".jpg").toPath())));
        MapCalibration map = new MapCalibration(app);
        assertTrue(map.loadMap(id));
        assertEquals("Nackareservatet", map.getMapName());
        assertEquals("Omaps", map.getSource());
        // Owner, year and scale come from the archive's details for map 1002.
        assertEquals("Nacka OK 2015 1:15.000", map.getOwner() + " " + map.getYear() + " " + map.getScaleText());
        assertTrue(map.isComplete());
        // South-east and north-west corners of the 1600 x 1200 image, turned 4.5 degrees about its centre.
        double a = Math.toRadians(4.5), dx = 800 * Math.cos(a) - 600 * Math.sin(a), dy = 800 * Math.sin(a) + 600 * Math.cos(a);
        assertEquals(59.268, map.coord1.latitude, 1e-9);
        assertEquals(18.140, map.coord1.longitude, 1e-9);
        assertEquals(800 + dx, map.getMapX1(), 1);
        assertEquals(600 + dy, map.getMapY1(), 1);
        assertEquals(59.284, map.coord2.latitude, 1e-9);
        assertEquals(18.105, map.coord2.longitude, 1e-9);
        assertEquals(800 - dx, map.getMapX2(), 1);
        assertEquals(600 - dy, map.getMapY2(), 1);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The import is recorded under the user's downloaded maps in the database, with the source
        // as its value.
        assertEquals("Omaps", db("users/" + uid + "/resources/downloaded_3rd_maps/" + id));

        // A second import of the same map is refused.
        page.findViewById(R.id.importera).performClick();
        // The refusal shows while the import dialog from the first import is still open.
        assertEquals(app.getString(R.string.msg_map_already_exist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // OK on the import dialog: "imported" (219) goes back through the search to the wizard, which closes.
        click(imported, AlertDialog.BUTTON_POSITIVE);
        assertEquals(219, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        // Results are handed back by hand, since Robolectric does not deliver them between
        // separately built activities.
        shadowOf(search).receiveResult(toPage.intent, 219, null);
        search.finish();
        shadowOf(wizard).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), null);
        assertEquals(219, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());
        shadowOf(main).receiveResult(toWizard.intent, 219, null);
        ListView maps = main.findViewById(R.id.maplist);
        // After the 219 result the main screen's map list shows the imported map first.
        assertEquals("Nackareservatet", ((HashMap<?, ?>) maps.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void countryGuessRules() throws Exception {
        // A Finnish address preselects Finland.
        System.setProperty("webstub.clientip", "193.166.3.4");
        MapWizardActivity finnish = open(MapWizardActivity.class, new Intent(app, MapWizardActivity.class));
        // unusedText holds the country code the lookup found.
        await(() -> finnish.unusedText.equals("FI"));
        assertEquals(R.id.finland, finnish.countryGroup.getCheckedRadioButtonId());
        // A country outside the four selects nothing.
        System.setProperty("webstub.clientip", "84.208.1.2");
        MapWizardActivity norwegian = open(MapWizardActivity.class, new Intent(app, MapWizardActivity.class));
        await(() -> norwegian.unusedText.equals("NO"));
        // A country the wizard has no button for leaves every radio button unchecked.
        assertEquals(-1, norwegian.countryGroup.getCheckedRadioButtonId());
        // A failed lookup (no country) leaves the guess empty: Sweden picked by hand leads to the
        // generic recipe, not to the Swedish sources with the archive.
        System.setProperty("webstub.clientip", "10.1.2.3");
        MapWizardActivity unknown = open(MapWizardActivity.class, new Intent(app, MapWizardActivity.class));
        // The lookup has run when a task queued after it on the same serial executor has.
        CountDownLatch looked = new CountDownLatch(1);
        // A task queued after the lookup on the same serial executor only runs once the lookup is
        // finished, so the latch opening means it is done.
        AsyncTask.SERIAL_EXECUTOR.execute(looked::countDown);
        assertTrue(looked.await(5, TimeUnit.SECONDS));
        // The lookup's result is posted to the main thread, so the looper must run before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", unknown.unusedText);
        assertEquals(-1, unknown.countryGroup.getCheckedRadioButtonId());
        unknown.countryGroup.check(R.id.sweden);
        unknown.findViewById(R.id.country).performClick();
        assertEquals(View.GONE, unknown.findViewById(R.id.sweden_options).getVisibility());
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.generic_recipe).getVisibility());
        // Even with no guess, a source name is still preset.
        assertEquals("Gokartor.se", unknown.sourceName);
    }

    @Test
    public void listRules() throws Exception {
        // A search within 50 km of 59.3 N, 18.1 E for maps from 2019 on.
        Intent intent = new Intent(app, OmapsListActivity.class).putExtra("maxDistance", "50 km").putExtra("fromYear", "2019")
                .putExtra("latitude", "59.3").putExtra("longitude", "18.1");
        OmapsListActivity list = open(OmapsListActivity.class, intent);
        ListView view = list.findViewById(R.id.webtablelist);
        await(() -> view.getAdapter() != null);
        // 2019 and later, or no year; hidden and private maps marked; the last copyright holder; by name.
        assertEquals(List.of("Arlandastad | , ", "Hellasgården | Stockholms OK, 2021", "Järvafältet | Anna Svensson, 2019. EJ PUBLIK",
                "Tyresta | Tyresö OK, 2023. EJ PUBLIK"), rows(view));
        // The scale is kept in the list's data, in the same written form as on the map page.
        assertEquals("1:4.000", list.maps.get(0).get("scale"));
        shadowOf(view).performItemClick(3);
        // Tapping a non-public map shows a dialog and starts no page.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Kartan är inte publik"));
        assertNull(shadowOf(list).getNextStartedActivity());

        // Nothing from the archive: a dialog whose OK closes the list.
        OmapsListActivity none = open(OmapsListActivity.class, new Intent(intent).putExtra("maxDistance", "10 km").putExtra("fromYear", "2022"));
        await(() -> ((ListView) none.findViewById(R.id.webtablelist)).getAdapter() != null);
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_matching_maps_found), shadowOf(empty).getTitle().toString());
        click(empty, AlertDialog.BUTTON_POSITIVE);
        assertTrue(none.isFinishing());

        // A failed request: a message, and the list closes.
        OmapsListActivity broken = open(OmapsListActivity.class, new Intent(intent).putExtra("latitude", "north"));
        // The list closes by itself, so the wait is for it to finish.
        await(() -> broken.isFinishing());
        assertEquals(app.getString(R.string.failed_to_get_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapsPageRules() throws Exception {
        // A hidden map counts as not public: it is shown so, and not imported.
        OmapsMapActivity hidden = open(OmapsMapActivity.class, new Intent(app, OmapsMapActivity.class).putExtra("id", "1004"));
        await(() -> hidden.imageView.getDrawable() instanceof BitmapDrawable);
        TextView notPublic = hidden.findViewById(R.id.mapPublic);
        assertEquals(View.VISIBLE, notPublic.getVisibility());
        hidden.findViewById(R.id.importera).performClick();
        // The import is refused with the same text the page shows, and nothing is saved.
        assertEquals(notPublic.getText().toString(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, local("mapids").list().length);

        // An id that the archive does not know: an error whose OK closes the page.
        OmapsMapActivity unknown = open(OmapsMapActivity.class, new Intent(app, OmapsMapActivity.class).putExtra("id", "9999"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.failed_to_get_data)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // OK on the error closes the page.
        assertTrue(unknown.isFinishing());
    }
}
