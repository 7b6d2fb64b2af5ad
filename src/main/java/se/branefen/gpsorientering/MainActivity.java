/*
 * Shows three tabbed lists (maps, courses, results) in a ViewPager and routes the result of each
 * child screen it starts back into those lists. onCreate builds the fragments, opens the billing
 * connection, subscribes to a database reference, and may at once start an account screen (request
 * 53) and a race or course screen. onActivityResult dispatches by request code: most branches
 * reload one or more fragments, and some chain straight into another screen, such as opening a
 * course after a download or a QR scan. onResume may offer account creation and tries to upload
 * the first queued private item; a successful upload calls onUploadFinished, which runs the same
 * check again. Shared preferences carry state between this activity and others, chiefly
 * "active_race", "last_completed_race" and the fragment refresh flags.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import app.mapimport.AccountListener;
import app.mapimport.MapActionListener;
import app.mapimport.NetworkUtils;

import premium.PremiumStatus;

import com.google.android.material.tabs.TabLayout;

import qrscan.QrScanResult;
import qrscan.QrScanner;

import java.util.ArrayList;


/**
 * This activity is handed to CourseUploader and to the billing connection as their listener;
 * onStateChanged and onUploadFinished are the callbacks it implements.
 */
public class MainActivity extends AppCompatActivity implements MapActionListener, AccountListener {

    private ViewPager viewPager;

    /**
     * The three fragments are null until onCreate runs. onActivityResult and onResume call into
     * them directly, so onCreate must have set them first.
     */
    private MapListFragment mapsFragment = null;
    private CourseListFragment courseFragment = null;
    private ResultListFragment resultsFragment = null;
    /**
     * Cached copy of PremiumStatus.getLoginState(). It is refreshed in onCreate and when request
     * 53 returns; onResume shows the account prompt only when it is 1.
     */
    private int loginState = 0;
    /**
     * Billing connection taken from PremiumBilling in onCreate; onDestroy releases it and sets it
     * back to null.
     */
    private PremiumBilling syncManager = null;
    /**
     * Button handlers for the account dialog built in onResume: the first serves the negative
     * ("don't ask again") button, the second the positive ("create account") button.
     */
    private DialogInterface.OnClickListener neverAskListener = new DialogClickHandler(this, 1);
    private DialogInterface.OnClickListener createAccountListener = new DialogActionListener(this, 3);

    /**
     * Starts an upload of the first queued private item only when no race is active, the device is
     * online, upload is allowed and the login state is non-zero. Each call takes just the first
     * element; onUploadFinished calls this again after a success, so queued items go out one per
     * round.
     */
    private void startRaceIfAvailable() {

        if (PreferenceManager.getDefaultSharedPreferences(this).getString("active_race", "").equals("") && NetworkUtils.isOnline()) {
            SharingStore store = new SharingStore(getApplicationContext());
            PrivateUploadItem item = null;

            // A null queue and an empty queue both leave item null, so nothing starts.
            if (store.privateItemsToUpload != null && !store.privateItemsToUpload.isEmpty()) {
                item = store.privateItemsToUpload.firstElement();
            }

            if (item != null && NetworkUtils.isUploadAllowed(getApplicationContext()))  {
                if (PremiumStatus.getLoginState() != 0) {
                    CourseUploader cu = new CourseUploader();
                    cu.start(this, this,true,item.type, item.name, item.code, item.subcode);
                }
            }
        }
    }

    /**
     * Dispatches on request code in a fixed order: 8, then 47/31/39, 35, 23, 48/6, 53, 54 and
     * 57/58. Any other code is treated as a possible QR scan result. Result code 219 gates the
     * reloads in several branches.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request 8 reopens the returned course with "openmap" set. Because it is started as
        // request 35, its return goes through the 35 branch.
        if (requestCode == 8) {

            if (resultCode == Activity.RESULT_OK) {

                Intent intent = new Intent(this, CourseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("courseid", data.getExtras().getString("courseid"));
                bundle.putBoolean("openmap", true);
                intent.putExtras(bundle);
                startActivityForResult(intent, 35);
                courseFragment.loadCourses();
            }
        } else {
            // Request 47 is the download screen that the QR branch starts. After any of these
            // codes the course list reloads and "refresh_fragment_courses" is set true; onCreate
            // resets that flag to false. Returned data with a "code" extra opens that course
            // straight away.
            if (requestCode == 47 || requestCode == 31 || requestCode == 39) {

                courseFragment.loadCourses();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("refresh_fragment_courses", true);
                // commit() writes the flag synchronously, so it is stored before the course screen
                // below starts.
                editor.commit();
                if (data != null) {

                    String courseid = data.getStringExtra("code");
                    Intent intent = new Intent(MainActivity.this, CourseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("courseid", courseid);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 35);
                }
            } else {
                // Each return from the course screen reopens it for "last_completed_race" while
                // that preference is non-empty, again as request 35. The cycle ends only once the
                // preference reads empty.
                if (requestCode == 35) {

                    if (resultCode == 219) {
                        courseFragment.loadCourses();
                        resultsFragment.reloadResults();
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    String raceid = "";

                    if (!prefs.getString("last_completed_race", "").equals("")) {

                        raceid = prefs.getString("last_completed_race", "");
                        Intent intent = new Intent(MainActivity.this, CourseActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("courseid", raceid);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 35);
                    }
                } else {
                    if (requestCode == 23) {

                        if (resultCode == 219) {
                            courseFragment.loadCourses();
                            resultsFragment.reloadResults();
                        }
                    } else {
                        // Maps reload on requests 48 and 6 whatever the result code.
                        if (requestCode == 48 || requestCode == 6)
                            mapsFragment.reloadMaps();
                        else {
                            // With no login state or no stored username, the app goes to the
                            // welcome screen and this activity finishes. Login state 2 combined
                            // with result 219 while online starts device sync as request 54.
                            if (requestCode == 53) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                loginState = PremiumStatus.getLoginState();
                                String name = prefs.getString("username", "");
                                if (loginState == 0 || name.equals("")) {

                                    Intent intent = new Intent(this, WelcomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    if (loginState == 2 && resultCode == 219 && NetworkUtils.isOnline()) {

                                        Intent intent = new Intent(this, SynchronizeDeviceActivity.class);
                                        startActivityForResult(intent, 54);
                                    }
                                }
                            } else {
                                // A sync that returns 219 reloads all three lists.
                                if (requestCode == 54 && resultCode == 219) {
                                    mapsFragment.reloadMaps();
                                    courseFragment.loadCourses();
                                    resultsFragment.reloadResults();
                                } else if (requestCode == 57 || requestCode == 58) {
                                    // The maps tab starts its file pickers through this activity.
                                    mapsFragment.onActivityResult(requestCode, resultCode, data);
                                } else {
                                    // parseActivityResult returns null for results it does not
                                    // recognise. A null result, or one with null contents, ends
                                    // the method without any message.
                                    QrScanResult res = QrScanner.parseActivityResult(requestCode, resultCode, data);

                                    if (res != null && res.getContents() != null) {
                                        String courseid = res.getContents();
                                        // Only links with one of two prefixes are accepted; any
                                        // other scanned text shows the "invalid" toast. The two
                                        // prefixes are 32 and 34 characters long, matching the
                                        // substring cuts below. For example, the shorter prefix
                                        // followed by "ab12" leaves "ab12".
                                        if (courseid.startsWith("https://web.example/?coursecode=") || courseid.startsWith("https://lobby.example/?coursecode=")) {

                                            // strip the link prefix, leaving only the course code
                                            if (courseid.startsWith("https://web.example/?coursecode="))
                                                courseid = courseid.substring(32);
                                            else
                                                courseid = courseid.substring(34);

                                            // An empty name means the code is not in the local
                                            // course list. The download screen is then opened with
                                            // item type 8 as request 47, and its return (branch
                                            // above) reloads courses and opens the course. A known
                                            // code opens the course directly.
                                            if(courseFragment.getCourseNameByCode(courseid).equals("")) {
                                                Intent intent = new Intent(this, FileDownloadActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("itemtype", 8);
                                                bundle.putString("courseid", courseid);
                                                intent.putExtras(bundle);
                                                startActivityForResult(intent, 47);
                                            } else {
                                                Intent intent = new Intent(MainActivity.this, CourseActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("courseid", courseid);
                                                intent.putExtras(bundle);
                                                startActivityForResult(intent, 35);
                                            }
                                        } else {
                                            Toast msg = Toast.makeText(getApplicationContext(), this.getString(R.string.qrcode_invalid), Toast.LENGTH_SHORT);
                                            msg.show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the tab UI, starts server listening and billing, then may launch the account screen
     * and a race or course screen in the same call.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();

        // ActionBar flags 1 and 2 are DISPLAY_USE_LOGO and DISPLAY_SHOW_HOME. Each call changes
        // only its own masked bit, so both end up on and all other options stay as they were.
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        mapsFragment = new MapListFragment();
        // The course fragment lives in a static field and is reused when the activity is
        // recreated, while the maps and results fragments are new each time.
        if (CourseListFragment.instance == null) {
            CourseListFragment.instance = new CourseListFragment();
        }
        courseFragment = CourseListFragment.instance;
        resultsFragment = new ResultListFragment();

        // The list order fixes the tab order: maps at 0, courses at 1, results at 2. That is why
        // index 1 below is the courses tab.
        ArrayList fragments = new ArrayList<>();
        fragments.add(mapsFragment);
        fragments.add(courseFragment);
        fragments.add(resultsFragment);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager(), fragments));

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.p(viewPager);
        // open on the courses tab
        tabs.h(1).i();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Both refresh flags start cleared for each new instance.
        editor.putBoolean("refresh_fragment_courses", false);
        editor.putBoolean("refresh_fragment_results", false);
        editor.commit();
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("system").addValueEventListener(new ServerSyncListener(this, 1));
        if (syncManager == null)
            syncManager = PremiumBilling.getInstance(getApplication());
        // Once the connection reaches step 2, onStateChanged loads the in-app products.
        syncManager.startConnection(this);
        loginState = PremiumStatus.getLoginState();

        // Login state 0 opens the account screen as request 53. It uses "login_anonymous" when no
        // email is saved and "login_only" when one is.
        if (loginState == 0) {

            if (settings.getString("user_email", "").equals("")) {
                Intent intent = new Intent(this, UserAccountActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "login_anonymous");
                intent.putExtras(bundle);
                startActivityForResult(intent, 53);
            } else {
                Intent intent = new Intent(this, UserAccountActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "login_only");
                intent.putExtras(bundle);
                startActivityForResult(intent, 53);
            }
        }
        // A stored active race opens the race screen as request 4; otherwise a stored last
        // completed race opens its course screen as request 35.
        if (!settings.getString("active_race", "").equals("")) {
            Intent intent = new Intent(MainActivity.this, RaceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("courseid", settings.getString("active_race", ""));
            intent.putExtras(bundle);
            startActivityForResult(intent, 4);
        } else {
            String raceid = "";

            if (!settings.getString("last_completed_race", "").equals("")) {

                raceid = settings.getString("last_completed_race", "");
                Intent intent = new Intent(MainActivity.this, CourseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("courseid", raceid);
                intent.putExtras(bundle);
                startActivityForResult(intent, 35);
            }
        }
    }

    /**
     * The item ids 6, 3 and 5 are the ones onOptionsItemSelected switches on.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        menu.add(0, 6, 0, R.string.user);
        menu.add(0, 3, 0, R.string.settingsText);
        menu.add(0, 5, 0, R.string.help);

        return true;
    }

    @Override
    public final void onDestroy() {

        super.onDestroy();

        if (syncManager != null) {
            syncManager.release();
            syncManager = null;
        }
    }

    /**
     * Settings starts as request 18 and help as request 10. The user item opens the account screen
     * with "default" as request 53, so its return runs the login check in onActivityResult.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        switch (item.getItemId()) {

            case 3:
                Intent intent   = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 18);
                break;
            case 5:
                intent   = new Intent(this, HelpActivity.class);
                startActivityForResult(intent, 10);
                break;
            case 6:
                intent  = new Intent(this, UserAccountActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "default");
                intent.putExtras(bundle);
                startActivityForResult(intent, 53);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Offers account creation when the login state is 1, the prompt flag is still set, the skip
     * flag is not set, and any one list holds 3 or more items (for example 3 maps and no courses
     * or results). After that it tries a queued upload, then calls super.
     */
    @Override
    public final void onResume() {

        if (loginState == 1) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            if (prefs.getBoolean("check_user_registered", true) && !prefs.getBoolean("check_user_registered_skip", false)) {

                // suggest creating an account once enough content has been collected
                if (mapsFragment.getMapCount() >= 3 || courseFragment.getCourseCount() >= 3 || resultsFragment.getResultCount() >= 3) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.create_account_question2);
                    builder.setMessage(R.string.help_account);
                    builder.setPositiveButton(R.string.create_account, createAccountListener);
                    builder.setNeutralButton(R.string.not_now, null);
                    builder.setNegativeButton(R.string.dont_ask_again, neverAskListener);
                    builder.create().show();
                    // The flag is cleared as soon as the dialog shows, whatever button is pressed,
                    // so "not now" also stops the prompt from showing again.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("check_user_registered", false);
                    editor.commit();
                }
            }
        }

        startRaceIfAvailable();
        super.onResume();
    }

    /**
     * Only step 2 has an effect; every other step is ignored.
     */
    @Override
    public final void onStateChanged(int step) {

        if (step == 2) {
            syncManager.loadInAppProducts();
        }
    }

    /**
     * A failed upload does nothing and its status text is ignored.
     */
    @Override
    public final void onUploadFinished(boolean succeded, String status) {

        if (succeded) {
            startRaceIfAvailable();
        }
    }

    /**
     * Returns true in every case, so the menu is always shown; the superclass is only called with
     * a non-null menu.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {

        if (menu != null)
            super.onPrepareOptionsMenu(menu);
        return true;
    }
}
