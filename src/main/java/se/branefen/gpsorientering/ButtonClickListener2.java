/*
 * Acts as a click listener for buttons on many screens, with the kind given at construction
 * choosing the target's class and the action. Most branches validate input or conditions in a
 * fixed order and show a toast at the first failure, then start an activity or dialog, write a
 * preference, or begin a Firebase or billing call. Several branches hand data on: the email change
 * branch stores newEmail on the activity for the completion handler to read, and the default
 * (welcome) branch saves the username to default preferences before starting UserAccountActivity,
 * which later reads it. The target's real class must match the kind, or the cast fails.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Objects;

import app.mapimport.NetworkUtils;
import util.TextUtil;

final class ButtonClickListener2 implements View.OnClickListener {

    /**
     * Declared as Object because kind 4 passes a fragment while the other kinds pass activities.
     */
    final Object target;
    /**
     * 0 to 11 have their own cases; any other value takes the default welcome/login branch.
     */
    public final int kind;

    public ButtonClickListener2(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {

        // Declared once at method scope because cases 1 and the default branch both assign it.
        Intent i;
        switch (kind) {
            case 0:
                // Start geo reference editing
                ((CalibrateMapActivity) target).startGeorefEdit();
                break;

            case 1:
                // Start course properties editor for this course by calling it
                i = new Intent(((CourseActivity) target), CoursePropertiesActivity.class);
                // Setup the data
                Bundle bundle = new Bundle();
                // The course is identified to the properties editor only by its id, and request
                // code 32 marks the return.
                bundle.putString("courseid", ((CourseActivity) target).courseId);
                i.putExtras(bundle);
                // Run/show!
                ((CourseActivity) target).startActivityForResult(i, 32);
                break;

            // RESULT_CANCELED is set before finish so the calling activity sees the fetch as
            // cancelled.
            case 2:
                // User cancels the height data fetch
                ((CourseHeightDataFetchActivity) target).setResult(Activity.RESULT_CANCELED);
                ((CourseHeightDataFetchActivity) target).finish();
                break;

            // The dialog is given the activity's current openingFrom and openingTo values.
            case 3:
                // Start custom opening hours dialog
                EndTimeSetting custom =
                        new EndTimeSetting(((CoursePropertiesActivity) target),
                                (CoursePropertiesActivity) target,
                                ((CoursePropertiesActivity) target).openingFrom,
                                ((CoursePropertiesActivity) target).openingTo);
                custom.setTitle(R.string.opening_hours);
                custom.show();
                break;

            // Apply course course type filter in course list (browser)
            case 4: {
                // The dialog lists "All types" first, followed by the four course types.
                AlertDialog.Builder inputDialog = new AlertDialog.Builder(((CourseListFragment) target).getActivity());
                inputDialog.setTitle(((CourseListFragment) target).getString(R.string.race_type));
                final String[] method_items = {
                        ((CourseListFragment) target).getString(R.string.all_types),
                        ((CourseListFragment) target).getString(R.string.course_type_standard),
                        ((CourseListFragment) target).getString(R.string.course_type_any_order),
                        ((CourseListFragment) target).getString(R.string.course_type_rogaining),
                        ((CourseListFragment) target).getString(R.string.course_type_scatter)};
                // The preselected index is raceTypeFilter + 1 because index 0 is "All types": a
                // filter of -1 selects index 0, and a filter of 0 selects the standard type. The
                // choice is handled by EditValueClickListener kind 1.
                inputDialog.setSingleChoiceItems(method_items, ((CourseListFragment) target).raceTypeFilter+1,
                        new EditValueClickListener(this, method_items, 1));
                inputDialog.create().show();
                ((CourseListFragment) target).filterInput.clearFocus();
            }
            break;

            case 5:
                // Builds a maps query URI with zoom 8, map type h and the map's latitude,longitude
                // as the query.
                final String intentUri = "http://maps.google.com/maps?z="
                        + 8 + "&t=h&q=" + ((MapInfoActivity) target).latitude +
                        "," + ((MapInfoActivity) target).longitude;
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(intentUri));
                // When no installed app can handle the VIEW intent, ActivityNotFoundException is
                // caught and the click does nothing.
                try {
                    ((MapInfoActivity) target).startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No map application available -- do nothing
                }
                break;

            case 6:
                // Checks run in order: a product must be chosen (0 means none), a network must be
                // available, the server must respond and billing must be ready; the first check
                // that fails shows its toast.
                if (((PremiumPurchaseActivity) target).selectedProduct == 0) {
                    Toast.makeText(((PremiumPurchaseActivity) target).getApplicationContext(),
                            R.string.upgrade_premium_select_product,
                            Toast.LENGTH_SHORT).show();
                } else if (!NetworkUtils.isNetworkAvailable
                        (((PremiumPurchaseActivity) target))) {
                    Toast.makeText(((PremiumPurchaseActivity) target).getApplicationContext(),
                            ((PremiumPurchaseActivity) target).getString(R.string.no_network),
                            Toast.LENGTH_SHORT).show();
                } else if (NetworkUtils.isServerReachable()) {
                    if (((PremiumPurchaseActivity) target).billing.isBillingReady()) {
                        // The account is loaded and progress shown before the purchase flow
                        // starts; the activity is passed twice to launchPurchase.
                        PremiumPurchaseActivity.loadAccount((PremiumPurchaseActivity) target);
                        PremiumPurchaseActivity.showProgress((PremiumPurchaseActivity) target);
                        // Start the purchase flow
                        ((PremiumPurchaseActivity) target).billing.launchPurchase(
                                ((PremiumPurchaseActivity) target),
                                ((PremiumPurchaseActivity) target),
                                ((PremiumPurchaseActivity) target).selectedProduct);
                    } else {
                        Toast.makeText(((PremiumPurchaseActivity) target).getApplicationContext(),
                                ((PremiumPurchaseActivity) target).getString(R.string.
                                        failed_to_connect_to_server),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An unreachable server shows the same message as billing not being ready.
                    Toast.makeText(((PremiumPurchaseActivity) target).getApplicationContext(),
                            ((PremiumPurchaseActivity) target).getString(R.string.
                                    failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case 7:
                RaceActivity.finishButtonClicked((RaceActivity) target);
                break;

            case 8:
                SharingStore sharingStore =
                        new SharingStore(
                                ((ResultForOneCourseTableActivity) target).getApplicationContext());
                // A result already recorded as shared in SharingStore, or whose id equals the
                // fixed id below, is reported as uploaded instead of being offered for publishing.
                if (sharingStore.isResultShared(
                        ((ResultForOneCourseTableActivity) target).selectedResultId) ||
                        ((ResultForOneCourseTableActivity) target).selectedResultId.
                                equals("7a1ehe6x")) {
                    // Nothing is uploaded here; the three-button dialog in the else branch leaves
                    // the upload type to the activity's confirmListener and cancelListener, and
                    // Cancel only closes the dialog.
                    Toast.makeText(((ResultForOneCourseTableActivity) target).getApplicationContext(),
                            ((ResultForOneCourseTableActivity) target).getString(R.string.uploaded_already),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Let the user decide if only punch list or all of the track should be uploaded
                    new AlertDialog.Builder(((ResultForOneCourseTableActivity) target))
                            .setTitle(R.string.publish_result)
                            .setMessage(((ResultForOneCourseTableActivity) target).getString(R.string.publish_result_type))
                            .setPositiveButton(((ResultForOneCourseTableActivity) target).getString(R.string.complete_result), ((ResultForOneCourseTableActivity) target).confirmListener)
                            .setNegativeButton(((ResultForOneCourseTableActivity) target).getString(R.string.punches_only), ((ResultForOneCourseTableActivity) target).cancelListener)
                            .setNeutralButton(((ResultForOneCourseTableActivity) target).getString(R.string.cancel), null) // no action, close window
                            .show();
                }
                break;

            // Save the state of the info_G checkbox
            case 9: {
                SharedPreferences.Editor editor;
                editor = PreferenceManager
                        .getDefaultSharedPreferences(((TrackSettingsActivity) target))
                        .edit();
                // Stores the infoGBox state under info_G with a synchronous commit.
                editor.putBoolean("info_G", ((TrackSettingsActivity) target).infoGBox.isChecked());
                editor.commit();
            }
            break;

            case 10:
                // Open the subscription management page in Google Play;
                // the package parameter limits it to this app
                ((UserAccountActivity)target).needsRefresh = true;
                Uri manageSubsUri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=se.branefen.gpsorientering.sub.premium&package=se.branefen.gpsorientering");
                // Send the intent
                Intent manageSubs = new Intent(Intent.ACTION_VIEW, manageSubsUri);
                ((UserAccountActivity)target).startActivity(manageSubs);
                break;

            case 11:
                // Change the users email address
                // This needs the user to be re-authenticated with the password
                ((UserChangeEmailActivity)target).newEmail = ((UserChangeEmailActivity)target).emailEdit.getText().toString().trim();
                // An address made only of whitespace becomes "" after trimming and is rejected
                // here.
                if (((UserChangeEmailActivity)target).newEmail.equals("")) {
                    Toast.makeText(((UserChangeEmailActivity)target).getApplicationContext(),
                            R.string.email_missing, Toast.LENGTH_SHORT).show();
                } else {
                    String password = ((UserChangeEmailActivity)target).passwordEdit.getText().toString().trim();
                    // Checks run in order: password present, network available, server reachable.
                    // Only the unreachable-server case also finishes the activity.
                    if (password.equals("")) {
                        Toast.makeText(((UserChangeEmailActivity)target).getApplicationContext(),
                                R.string.password, Toast.LENGTH_SHORT).show();
                    } else if (!NetworkUtils.isNetworkAvailable(((UserChangeEmailActivity)target).getApplicationContext())) {
                        Toast.makeText(((UserChangeEmailActivity)target).getApplicationContext(),
                                ((UserChangeEmailActivity)target).getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    } else if (!NetworkUtils.isServerReachable()) {
                        Toast.makeText(((UserChangeEmailActivity)target).getApplicationContext(),
                                ((UserChangeEmailActivity)target).getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
                        ((UserChangeEmailActivity)target).finish();
                    } else {
                        ((UserChangeEmailActivity)target).showProgress();
                        FirebaseUser user = ((UserChangeEmailActivity)target).auth.getCurrentUser();
                        // The credential pairs the current address (savedEmail) with the password
                        // just entered, since re-authentication comes before the address change.
                        AuthCredential credential =
                                com.google.firebase.auth.EmailAuthProvider.getCredential
                                        (((UserChangeEmailActivity)target).savedEmail, password);
                        // Re-authenticate user, then change mail address...
                        Objects.requireNonNull(user);
                        // requireNonNull above throws if no user is signed in; the outcome is
                        // passed to AuthCompleteListener kind 1.
                        FirebaseAuth.getInstance(user.F())
                                .y(user, credential)
                                .addOnCompleteListener(
                                        new AuthCompleteListener(this, 1));
                    }
                }
                break;

            // Start login with email
            default:
                // Disallow all Firebase in case of no Internet connection!
                if (!NetworkUtils.isNetworkAvailable(((WelcomeActivity)target).getApplicationContext())) {
                    Toast.makeText(((WelcomeActivity)target).getApplicationContext(),
                            ((WelcomeActivity)target).getString(R.string.no_network),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The name is not trimmed, so leading and trailing spaces count towards the
                    // checks and the stored value.
                    String memberName = ((WelcomeActivity)target).usernameEdit.getText().
                            toString();
                    // Check for illegal characters
                    if (TextUtil.hasInvalidChars(memberName)) {
                        Toast.makeText(((WelcomeActivity)target).getApplicationContext(),
                                ((WelcomeActivity)target).getString(R.string.illegal_name_char),
                                Toast.LENGTH_SHORT).show();
                        // Check if a full email address has been entered -- in that case,
                        // sign in instead of creating a new user
                    } else if (memberName.contains("@")) {
                        String existingEmail = memberName;
                        String existingPassword = "e5Gx";
                        // The activity-scoped addOnCompleteListener ties the callback to the
                        // WelcomeActivity's lifecycle; the result goes to AuthCompleteListener
                        // kind 2.
                        FirebaseAuth.getInstance().signInWithEmailAndPassword
                                (existingEmail, existingPassword)
                                .addOnCompleteListener(((WelcomeActivity)target),
                                        new AuthCompleteListener(this, 2));
                    } else if (memberName.equals("")) {
                        // Do not allow empty usernames
                        Toast.makeText(((WelcomeActivity)target).getApplicationContext(),
                                ((WelcomeActivity)target).getString(R.string.illegal_name_empty),
                                Toast.LENGTH_SHORT).show();
                    } else if (memberName.length() > 32) {
                        // ...or long ones!
                        Toast.makeText(((WelcomeActivity)target).getApplicationContext(),
                                ((WelcomeActivity)target).getString(R.string.illegal_name_long),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Name has checked out as ok -- store it
                        SharedPreferences.Editor editor;
                        // Limits run in order: not empty, at most 32 characters (33 is rejected,
                        // 32 passes). Only then is the name committed to default preferences under
                        // "username", where AccountTaskListener kind 0 reads it after sign-in.
                        editor = PreferenceManager.getDefaultSharedPreferences(((WelcomeActivity)target)).edit();
                        editor.putString("username", memberName);
                        editor.commit();
                        // Start the account activity with the anonymous
                        // login action
                        i = new Intent(((WelcomeActivity)target), UserAccountActivity.class);
                        Bundle bundle1 = new Bundle();
                        // The "action" extra tells UserAccountActivity to perform an anonymous
                        // login, and request code 53 marks the return.
                        bundle1.putString("action", "login_anonymous");
                        i.putExtras(bundle1);
                        ((WelcomeActivity)target).startActivityForResult(i,
                                53);
                    }
                }
                break;

        }

    }

}
