/*
 * Routes clicks from many screens through one listener. The int mode chosen at construction picks
 * a case, and target is cast to the activity or fragment that mode belongs to. Each case reads
 * fields of that target and then shows a dialog or toast, writes a preference, or starts another
 * activity for a result, so the target's result handling must know the request codes used here. A
 * mode and its target must match, or the cast throws ClassCastException at click time. Any mode
 * outside 0 to 12 falls into the account-deletion branch for UserDeleteAccountActivity.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.mapimport.NetworkUtils;

import premium.PremiumStatus;

import java.util.Objects;

final class ActionClickListener implements View.OnClickListener
{
    /**
     * Stored as Object so one class can serve unrelated activity and fragment types; each case
     * casts it to the single type that mode expects.
     */
    final Object target;
    public final int mode;

    public ActionClickListener(Object t, int m)
    {
        mode = m;
        target = t;   // To allow multiple modes for the same listener
    }

    @Override
    public final void onClick(View view)
    {
        switch (mode)
        {
            case 0:
                // Mode 0 hands the whole publish flow to the static helper on the calibration
                // screen.
                CalibrateMapActivity.publishMap((CalibrateMapActivity) target);
                break;

            // Mode 1 switches CourseActivity to the height-profile view (viewMode 3), hiding the
            // map, map info and course table before it checks for elevation.
            case 1:
                ((CourseActivity) target).viewMode = 3;
                ((CourseActivity) target).mapView.setVisibility(View.GONE);
                ((CourseActivity) target).mapInfo.setVisibility(View.GONE);
                ((CourseActivity) target).heightProfileView.setVisibility(View.VISIBLE);
                ((CourseActivity) target).heightProfileInfo.setVisibility(View.VISIBLE);
                ((CourseActivity) target).courseTableList.setVisibility(View.GONE);
                // The views are switched first, so the profile panel shows even while no elevation
                // exists; a fetch starts only when the course lacks elevation data.
                if ((!((CourseActivity) target).course.hasElevationData()))
                {
                    // Without premium the user is sent to the premium presentation with request
                    // code 64 instead of fetching; premium users go to the height-data fetch
                    // screen with request code 37.
                    if (!PremiumStatus.isPremium((CourseActivity) target))
                    {
                        Intent premiumPresentationIntent = new Intent((CourseActivity) target, PremiumPresentationActivity.class);
                        Bundle extras = new Bundle();
                        // start_image picks which presentation image opens first; case 12 opens
                        // the same screen with 0.
                        extras.putInt("start_image", 3);
                        premiumPresentationIntent.putExtras(extras);
                        ((CourseActivity) target).startActivityForResult(premiumPresentationIntent, 64);
                    }
                    else
                    {   Intent getHeightDataIntent = new Intent((CourseActivity) target, CourseHeightDataFetchActivity.class);
                        Bundle extras = new Bundle();
                        // The fetch screen identifies the course by this value under the key
                        // courseid.
                        extras.putString("courseid", ((CourseActivity) target).courseId);
                        getHeightDataIntent.putExtras(extras);
                        ((CourseActivity) target).startActivityForResult(getHeightDataIntent, 37);
                    }
                }
                break;

            // Mode 2 only closes the export screen.
            case 2:
                ((CourseExportActivity) target).finish();
                break;

            // Mode 3 opens the host activity's context menu anchored on the clicked view; the
            // fragment must be attached, since getActivity() returns null otherwise.
            case 3:

                ((CourseListFragment) target).getActivity().openContextMenu(view);
                break;

            case 4:
                // Mode 4 acts on the button checked in the sweden group; -1 means none is checked,
                // and the click is then ignored.
                int selectedId = ((MapWizardActivity) target).swedenGroup.getCheckedRadioButtonId();
                if (selectedId != -1)
                {
                    RadioButton affiliation = (RadioButton) ((MapWizardActivity) target).findViewById(selectedId);
                    if (affiliation.getId() == R.id.omaps)
                    {
                        // The Omaps choice continues only when unusedText is exactly "SE"; for any
                        // other value nothing happens.
                        if (((MapWizardActivity) target).unusedText.equals("SE"))
                        {
                            if (!PremiumStatus.isPremium((MapWizardActivity) target))
                            {
                                // Without premium, a non-cancelable dialog explains in Swedish
                                // that Omaps maps need a Premium account, and nothing else starts.
                                new AlertDialog.Builder((MapWizardActivity) target)
                                        .setTitle("Begr\u00e4nsad \u00e5tkomst")
                                        .setMessage("Du beh\u00f6ver ha Premium-konto f\u00f6r att f\u00e5 tillg\u00e5ng till kartorna p\u00e5 Omaps.net. Skaffa det under 'Anv\u00e4ndare' i huvudmenyn.")
                                        .setPositiveButton(((MapWizardActivity) target).getString(R.string.ok), null)
                                        .setCancelable(false)
                                        .show();
                            }
                            else
                            {
                                // Premium users open the Omaps search with request code 14.
                                Intent omapsSearchIntent = new Intent((MapWizardActivity) target, OmapsSearchActivity.class);
                                ((MapWizardActivity) target).startActivityForResult(omapsSearchIntent, 14);
                            }
                        }
                    }
                    else if (affiliation.getId() == R.id.gokartor)
                    {
                        // The Gokartor choice hides the Sweden options and the source button,
                        // shows the generic recipe layout and retitles the screen before handing
                        // over to showGokartorSe.
                        LinearLayout options = ((MapWizardActivity) target).findViewById(R.id.sweden_options);
                        options.setVisibility(View.GONE);
                        ((MapWizardActivity) target).sourceButton.setVisibility(View.GONE);
                        LinearLayout generic_recipe = ((MapWizardActivity) target).findViewById(R.id.generic_recipe);
                        generic_recipe.setVisibility(View.VISIBLE);
                        ((MapWizardActivity) target).setTitle(R.string.create_map);
                        MapWizardActivity.showGokartorSe((MapWizardActivity) target);
                    }
                }
                break;

            case 5:
                String url = "https://www.omaps.net/?id=" + ((OmapsMapActivity) target).mapId;
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ((OmapsMapActivity) target).startActivity(intent1);
                break;

            case 6:
                // Go to account creation step
                if (PremiumStatus.getLoginState() != 2)
                {   Intent i = new Intent((PremiumPresentationActivity) target, UserAccountActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("action", "create_account");
                    i.putExtras(extras);
                    ((PremiumPresentationActivity) target).startActivityForResult(i, 53);
                }
                else    // Purchase is performed after account creation and sign-in
                {
                    PremiumPresentationActivity presentationActivity = (PremiumPresentationActivity) target;
                    // Billing is a process-wide singleton. When it is not ready, this click only
                    // starts the connection and passes the presentation activity as its listener.
                    PremiumBilling billingObj = PremiumBilling.getInstance(presentationActivity.getApplication());
                    if (!billingObj.isBillingReady())
                        billingObj.startConnection(presentationActivity);
                    else
                    {   Intent premiumPurchaseIntent = new Intent(presentationActivity, PremiumPurchaseActivity.class);
                        presentationActivity.startActivityForResult(premiumPurchaseIntent, 65);
                        // The presentation screen closes as soon as the purchase screen is
                        // launched with request code 65.
                        presentationActivity.finish();
                    }
                }
                break;

            case 7:
                ((RaceSupportSettingsActivity) target).setResult(Activity.RESULT_CANCELED);
                ((RaceSupportSettingsActivity) target).finish();
                break;

            case 8:
                SharingStore sharingStore = new SharingStore(((ResultTableActivity) target).getApplicationContext());
                // Mode 8 publishes a result only if SharingStore has not recorded it as shared and
                // it is not the one fixed id excluded here; otherwise a toast says it is uploaded
                // already.
                if ((!sharingStore.isResultShared(((ResultTableActivity) target).resultIdCode)) &&
                        (!((ResultTableActivity) target).resultIdCode.equals("7a1ehe6x")))
                {
                    int ret = PremiumStatus.getLoginState();
                    // Login states 1 and 2 both count as logged in. The dialog then lets the user
                    // publish the complete result or the punches only, through listeners held by
                    // the activity.
                    if ((ret == 1) || (ret == 2))
                    {
                        new AlertDialog.Builder((ResultTableActivity) target)
                                .setTitle(R.string.publish_result)
                                .setMessage(((ResultTableActivity) target).getString(R.string.publish_result_type))
                                .setPositiveButton(((ResultTableActivity) target).getString(R.string.complete_result), ((ResultTableActivity) target).completeResultListener)
                                .setNegativeButton(((ResultTableActivity) target).getString(R.string.punches_only), ((ResultTableActivity) target).punchesOnlyListener)
                                .setNeutralButton(((ResultTableActivity) target).getString(R.string.cancel), null)
                                .show();
                    }
                    else
                    {
                        // For any other state the user is asked to log in, and the login button
                        // reuses the activity's dismissListener.
                        new AlertDialog.Builder((ResultTableActivity) target)
                                .setTitle(R.string.user_not_logged_in)
                                .setMessage(R.string.user_need_to_be_logged_in)
                                .setPositiveButton(R.string.login, ((ResultTableActivity) target).dismissListener)
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(((ResultTableActivity) target).getApplicationContext(), ((ResultTableActivity) target).getString(R.string.uploaded_already), Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;

            case 9:
                // Mode 9 only asks for confirmation; the actual Strava disconnect runs in the
                // activity's logoutDialogListener.
                new AlertDialog.Builder((StravaConnectionActivity) target)
                        .setMessage(R.string.strava_disconnect_question)
                        .setPositiveButton(R.string.yes, ((StravaConnectionActivity) target).logoutDialogListener)
                        .setNegativeButton(R.string.no, null)
                        .show();
                break;

            case 10:
                // Mode 10 starts Strava authorization with request code 44.
                Intent stravaAuthIntent = new Intent((StravaUploadActivity) target, StravaAuthorizationActivity.class);
                ((StravaUploadActivity) target).startActivityForResult(stravaAuthIntent, 44);
                break;

            case 11:       // The infoCbox
                SharedPreferences settings;
                SharedPreferences.Editor editor;
                // The checkbox state is stored under info_C at once, and commit() writes
                // synchronously, as SettingsCheckListener does for the other boxes.
                settings = PreferenceManager.getDefaultSharedPreferences((TrackSettingsActivity) target);
                editor = settings.edit();
                editor.putBoolean("info_C", ((TrackSettingsActivity) target).infoCBox.isChecked());
                editor.commit();
                break;

            case 12:
                // Mode 12 opens the premium presentation from the account screen with start image
                // 0 and request code 64, the same code case 1 uses.
                Intent premiumPresentationIntent = new Intent((UserAccountActivity) target, PremiumPresentationActivity.class);
                Bundle extras = new Bundle();
                extras.putInt("start_image", 0);
                premiumPresentationIntent.putExtras(extras);
                ((UserAccountActivity) target).startActivityForResult(premiumPresentationIntent, 64);
                break;

            default:
                // Every other mode deletes the account on UserDeleteAccountActivity: guests must
                // type a keyword, and other users must give their password.
                if (((UserDeleteAccountActivity) target).user.isAnonymous())
                {
                    // The typed keyword is trimmed and must equal the localized
                    // delete_guest_keyword string exactly, case included; a mismatch only shows
                    // the instruction toast.
                    String trimmedKw = ((UserDeleteAccountActivity) target).keywordEdit.getText().toString().trim();
                    if (!trimmedKw.equals(((UserDeleteAccountActivity) target).getString(R.string.delete_guest_keyword)))
                    {
                        Toast toast = Toast.makeText(((UserDeleteAccountActivity) target).getApplicationContext(), R.string.delete_guest_instruction, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else
                    {
                        boolean networkAvailable = NetworkUtils.isNetworkAvailable(((UserDeleteAccountActivity) target).getApplicationContext());
                        // Without a network, a toast is shown and nothing is changed.
                        if (!networkAvailable)
                        {
                            Toast toast = Toast.makeText(((UserDeleteAccountActivity) target).getApplicationContext(), ((UserDeleteAccountActivity) target).getString(R.string.no_network), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        else
                        {  // Clean up local files and local user settings, also for guest
                            ((UserDeleteAccountActivity) target).showProgress();
                            com.google.firebase.auth.FirebaseUser fu = ((UserDeleteAccountActivity) target).user;
                            FirebaseAuth auth = FirebaseAuth.getInstance(fu.F());
                            auth.o(fu);
                            // Local files are cleared, then username and user_email are blanked
                            // and premium state is reset before the screen closes; all of this
                            // runs in this click.
                            SynchronizeDeviceActivity.clearLocalFiles((UserDeleteAccountActivity) target);

                            // Then remove the local shared preferences
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(((UserDeleteAccountActivity) target).getApplicationContext()).edit();
                            // Blank strings are stored rather than keys removed, so later reads
                            // return an empty string instead of their default.
                            edit.putString("username", "");
                            edit.putString("user_email", "");
                            edit.commit();

                            PremiumStatus.reset((UserDeleteAccountActivity) target);
                            ((UserDeleteAccountActivity) target).finish();
                        }
                    }
                }
                else
                {       // user is not Guest
                    String password = ((UserDeleteAccountActivity) target).passwordEdit.getText().toString().trim();
                    // A blank password after trimming only shows the password string as a toast.
                    if (password.equals(""))
                    {
                        Toast toast = Toast.makeText(((UserDeleteAccountActivity) target).getApplicationContext(), R.string.password, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else
                    {
                        boolean networkAvailable = NetworkUtils.isNetworkAvailable(((UserDeleteAccountActivity) target).getApplicationContext());
                        if (!networkAvailable)
                        {
                            Toast toast = Toast.makeText(((UserDeleteAccountActivity) target).getApplicationContext(), ((UserDeleteAccountActivity) target).getString(R.string.no_network), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        else
                        {   ((UserDeleteAccountActivity) target).showProgress();
                            FirebaseUser user = ((UserDeleteAccountActivity) target).auth.getCurrentUser();
                            // The credential pairs the email saved on the activity with the typed
                            // password; requireNonNull throws if no user is signed in.
                            AuthCredential c = com.google.firebase.auth.EmailAuthProvider.getCredential(((UserDeleteAccountActivity) target).savedEmail, password);
                            Objects.requireNonNull(user);

                            FirebaseAuth auth = FirebaseAuth.getInstance(user.F());
                            Task task = auth.y(user, c);

                            // The result is handled by TaskCompleteHandler mode 1, which receives
                            // this listener; the progress shown above is not dismissed in this
                            // method.
                            task.addOnCompleteListener(new TaskCompleteHandler(this, 1));
                        }
                    }
                }
        }
    }
}
