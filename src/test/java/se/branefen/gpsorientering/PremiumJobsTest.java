/*
 * Tests the premium flow from the course screen, with a registered user "Anna" who has a map and a
 * course. The publish menu item on that course either opens the premium presentation or, for a
 * premium account, opens nothing. The presentation leads on to the purchase screen, where the
 * ten-day pass is bought. A purchase whose product BillingStore does not hold as owned leaves the
 * account at "registered". One that was marked owned beforehand turns the account node into
 * "premium" and opens the publish job.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.RadioButton;

import com.android.billingclient.api.BillingStore;
import com.google.android.material.tabs.TabLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Premium: the presentation and the purchase screen, an unpaid purchase, and a purchase a test set. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest extends CloudTestSupport {
    /**
     * Product id that the third test marks as owned in BillingStore before buying.
     */
    private static final String TEN_DAYS = "se.branefen.gpsorientering.iap.premium10days";
    private String uid;

    @Before
    public void setUp() {
        // The uid is kept so that the tests can read users/<uid>/account/type, which starts as
        // "registered".
        uid = registered("Anna", "anna@example.com", "registered");
        start("Anna");
        mapAndCourse("Anna");
    }

    @After
    public void tearDown() {
        // Clears the owned products after every test, so that one marked owned in the third test
        // cannot open premium in a later test.
        BillingStore.clearForTest();
    }

    /** What the course screen's premium job "publish" opens next: the premium presentation, or null. */
    private static Intent publishGate() {
        CourseActivity course = CourseFixture.open(CourseActivity.class, COURSE);
        // Menu item id 2 is sent directly to onOptionsItemSelected, with no inflated menu, and any
        // activity that it starts is recorded on the shadow.
        course.onOptionsItemSelected(new RoboMenuItem(2));
        idle();
        ShadowActivity.IntentForResult next = shadowOf(course).getNextStartedActivityForResult();
        // Null means no activity was started for a result, which is what the third test expects
        // once the account is premium.
        return next == null ? null : next.intent;
    }

    /** Picks the ten-day pass on the purchase screen and buys it. */
    private static PremiumPurchaseActivity buyTenDays() {
        PremiumPurchaseActivity purchase = open(PremiumPurchaseActivity.class, new Intent(app(), PremiumPurchaseActivity.class));
        ((RadioButton) purchase.findViewById(R.id.premium_timelimited)).setChecked(true);
        // The label on this button depends on the radio choice: after the ten-day radio is
        // checked, the second test expects it to read the action and the pass joined by " - ".
        purchase.findViewById(R.id.actionbutton).performClick();
        // Runs the queued billing and dialog work before the caller inspects dialogs or the
        // database.
        idle();
        return purchase;
    }

    @Test
    public void aPremiumCheckOpensThePresentationAndThenThePurchaseScreen() {
        Intent intent = publishGate();
        // A registered but unpaid account is sent to the presentation instead of the publish job.
        assertEquals(PremiumPresentationActivity.class.getName(), intent.getComponent().getClassName());
        PremiumPresentationActivity presentation = open(PremiumPresentationActivity.class, intent);
        TabLayout tabs = presentation.findViewById(R.id.tabs);
        // The description each tab must show, in tab order from 0 to 3.
        int[] pages = {R.string.upgrade_premium_desc_create, R.string.upgrade_premium_desc_track,
                R.string.upgrade_premium_desc_livetrack, R.string.upgrade_premium_desc_additional};
        for (int n = 0; n < pages.length; n++) {
            tabs.getTabAt(n).i();
            idle();
            assertTrue(texts(presentation.findViewById(R.id.view_pager)).contains(app().getString(pages[n])));
        }
        Button action = presentation.findViewById(R.id.actionbutton);
        assertEquals(app().getString(R.string.upgrade_premium_title), action.getText().toString());
        action.performClick();
        // The presentation finishes itself as it hands over to the purchase screen.
        assertTrue(presentation.isFinishing());
        PremiumPurchaseActivity purchase = (PremiumPurchaseActivity) open(PremiumPurchaseActivity.class,
                shadowOf(presentation).getNextStartedActivityForResult().intent);
        // Only the time-limited pass can be chosen; the monthly option is disabled and the yearly
        // one is marked as not available.
        assertTrue(purchase.timeLimitedRadio.isEnabled());
        assertFalse(purchase.monthlyRadio.isEnabled());
        assertTrue(purchase.yearlyRadio.getText().toString().contains(app().getString(R.string.not_available)));
    }

    @Test
    public void anUnpaidPurchaseEndsUnpaidAndThePremiumJobsStayClosed() {
        PremiumPurchaseActivity purchase = buyTenDays();
        assertEquals(app().getString(R.string.upgrade_premium_action) + " - " + app().getString(R.string.ten_day_pass),
                ((Button) purchase.findViewById(R.id.actionbutton)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // no result dialog followed it
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With nothing marked owned, the account node keeps its "registered" type.
        assertEquals("registered", db("users/" + uid + "/account/type"));
        assertEquals(PremiumPresentationActivity.class.getName(), publishGate().getComponent().getClassName());
    }

    @Test
    public void aPurchaseThatTheTestSetOpensThePremiumJobs() {
        // Marks the ten-day product as owned, so the purchase that follows completes as a
        // successful one.
        BillingStore.setOwnedForTest("inapp", TEN_DAYS, false, false);
        buyTenDays();
        AlertDialog success = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(success.isShowing());
        assertEquals(app().getString(R.string.upgrade_premium_success), shadowOf(success).getMessage().toString());
        // The success writes "premium" to the same account node that the previous test found
        // unchanged.
        assertEquals("premium", db("users/" + uid + "/account/type"));
        assertNull(publishGate());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the course's publish dialog
    }
}
