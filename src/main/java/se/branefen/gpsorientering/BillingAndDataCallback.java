/*
 * Serves two callback roles. As a billing purchases listener, it reports subscription state to the
 * account screen held by a PremiumBilling target. As a Firebase value listener, it handles a
 * database read whose meaning depends on mode. Mode 1 merges cloud results into a CourseResults
 * list and notifies its callback. Mode 2 copies profile and account data into preferences and
 * queues resource syncing for SynchronizeDeviceActivity. Any other mode refreshes the premium
 * fields of UserAccountActivity. The target is cast per mode, so mode and target type must agree.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import premium.PremiumStatus;
import app.mapimport.Checkpoint;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import com.android.billingclient.api.n_2;
import com.android.billingclient.api.v_2;
import com.android.billingclient.api.w_2;
import com.google.firebase.database.c_2;
import com.google.firebase.database.e_2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;

final class BillingAndDataCallback implements w_2, ValueEventListener {
    public final int mode;
    final Object target;

    public BillingAndDataCallback(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void a(n_2 result, List purchases) {
        // A null result throws NullPointerException before the account screen is touched.
        Objects.requireNonNull(result);
        if (result.b() == 0 && purchases != null) {
            final Iterator purchaseIterator = purchases.iterator();

            while(purchaseIterator.hasNext()) {
                v_2 purchase = (v_2) purchaseIterator.next();
                if (purchase.e()) {
                    if (purchase.f()) {
                        ((UserAccountActivity)((PremiumBilling)target).productListener).setSubscriptionState(1);
                    } else {
                        ((UserAccountActivity)((PremiumBilling)target).productListener).setSubscriptionState(2);
                    }
                }
            }
        }

        ((UserAccountActivity)((PremiumBilling)target).productListener).setSubscriptionState(3);
        PremiumBilling.clearProductListener((PremiumBilling)target);
    }

    @Override
    public final void onCancelled(DatabaseError errorMessage) {
        // Every branch rejects a null error first. Mode 1 then does nothing, mode 2 finishes the
        // sync screen, and any other mode finishes the account screen.
        switch (mode) {
            case 1:
                Objects.requireNonNull(errorMessage);
                break;
            case 2:
                Objects.requireNonNull(errorMessage);
                ((SynchronizeDeviceActivity)target).finish();
                break;
            default:
                Objects.requireNonNull(errorMessage);
                ((UserAccountActivity)target).finish();
        }
    }

    @Override
    public final void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
        switch (mode) {
            case 1:
                ((CourseResults) target).results = ((CourseResults) target).loader.getResultsByCourse(((CourseResults) target).courseId);
                // Each child of the snapshot is one result, with its fields read from its keydata
                // child.
                Iterator childIterator = snapshot.d().iterator();

                while (childIterator.hasNext()) {
                    c_2 child = (c_2) childIterator.next();
                    Checkpoint result;
                    c_2 keyData = child.b("keydata");
                    String resultId = keyData.b("resultid").g().toString();
                    // Results whose id is already in the list are skipped, so a result held both
                    // locally and in the cloud appears once.
                    if (!CourseResults.containsCourse((CourseResults) target, resultId)) {
                        String name = keyData.b("username").g().toString();
                        int score = ((Integer) keyData.b("score").h(Integer.class));
                        // The stored time is multiplied by 1000 in long arithmetic, e.g. 1500
                        // gives 1500000. A result that has not finished instead gets the fixed
                        // value 9999999999L and is flagged uncompleted.
                        long datetime = 1000 * ((Long) keyData.b("time").h(Long.class));
                        boolean uncompleted = false;
                        if (!((Boolean) keyData.b("hasFinished").h(Boolean.class))) {
                            datetime = 9999999999L;
                            uncompleted = true;
                        }
                        int manualPunch = ((Integer) keyData.b("manualPunch").h(Integer.class));
                        int forcedPunch = 0;
                        // These three counts are optional: each defaults to 0 and is read only
                        // when j returns true for its key.
                        if (keyData.j("forcedPunch")) {
                            forcedPunch = ((Integer) keyData.b("forcedPunch").h(Integer.class));
                        }
                        int numberPauses = 0;
                        if (keyData.j("pauses")) {
                            numberPauses = ((Integer) keyData.b("pauses").h(Integer.class));
                        }
                        int forcedResumes = 0;
                        if (keyData.j("forcedResumes")) {
                            forcedResumes = ((Integer) keyData.b("forcedResumes").h(Integer.class));
                        }
                        String supportUsed = keyData.b("usedSupport").g().toString();
                        String startstring = keyData.b("starttime").g().toString();
                        // The start time text is parsed as UTC with seconds and reformatted
                        // without seconds in the device's default time zone. If parsing fails, the
                        // stack trace is printed and the original text is kept.
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            long startTime = format.parse(startstring).getTime();
                            startstring = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(startTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The counts become flags. Manual punch is set if above 0, forced if
                        // forced punches or forced resumes are above 0, and paused if there are
                        // any pauses. Support used is set unless the field is "-". Course title,
                        // id, mode, point scale, max time and note come from the target.
                        result = new Checkpoint(name, score, datetime, androidx.concurrent.futures.a_2.b(resultId,".gpx"), resultId, ((CourseResults) target).courseTitle, ((CourseResults) target).courseId,
                                ((CourseResults) target).mode, ((CourseResults) target).pointScale, ((CourseResults) target).maxTime, ((CourseResults) target).courseNote,
                                (manualPunch > 0) ? true : false, (forcedPunch > 0 || forcedResumes > 0) ? true : false, (numberPauses > 0) ? true : false,
                                (uncompleted) ? true : false, (!supportUsed.equals("-")) ? true : false, startstring);
                        ((CourseResults) target).results.add(result);
                    }
                }
                // The callback is optional; when it is null, the merged list is kept without
                // notification.
                if (((CourseResults) target).callback != null) {
                    ((CourseResults) target).callback.onResultsLoaded();
                }

                break;
            case 2:
                // A snapshot arriving while syncing is false is ignored.
                if (((SynchronizeDeviceActivity)target).syncing) {
                    ((SynchronizeDeviceActivity)target).hideProgressDialog();
                    String username = snapshot.b("persondata/name").g().toString();
                    String userEmail = snapshot.b("persondata/email").g().toString();
                    Context applicationContext = ((SynchronizeDeviceActivity)target).getApplicationContext();
                    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                    SharedPreferences.Editor prefEditor = myPrefs.edit();
                    boolean update = false;
                    String oldName = myPrefs.getString("username", "");
                    // A differing cloud name replaces the stored one even when it is empty. The
                    // email, by contrast, is only considered when the cloud value is non-empty.
                    if (!oldName.equals(username)) {
                        // Don't change username unless it is changed on the cloud
                        prefEditor.putString("username", username);
                        update = true;
                    }
                    if (!userEmail.equals("")) {
                        // Don't change user email unless set on the cloud
                        oldName = myPrefs.getString("user_email", "");
                        if (!oldName.equals(userEmail)) {
                            prefEditor.putString("user_email", userEmail);
                            update = true;
                        }
                    }
                    // commit writes synchronously and runs only when at least one preference
                    // changed.
                    if (update) {
                        prefEditor.commit();
                    }

                    // Update premium settings from cloud
                    e_2 ref = ((SynchronizeDeviceActivity)target).userRef;
                    c_2 accountData = snapshot.b("account");
                    // Account handling runs only when c() is true for the account node.
                    // PremiumStatus.update then runs whether or not the paid_android step applied.
                    if (accountData.c()) {
                        if (accountData.b("paid_android").c()) {
                            String accountType = accountData.b("type").g().toString();

                            // When paid_android is true and type is registered or premium, k is
                            // called on the account's type child with "premium" and on its
                            // paid_android child with null.
                            if ((Boolean) accountData.b("paid_android").g() && (accountType.equals("registered") || accountType.equals("premium"))) {
                                ref.i("account").i("type").k("premium");
                                ref.i("account").i("paid_android").k(null);
                            }
                        }

                        PremiumStatus.update(((SynchronizeDeviceActivity)target).getApplicationContext(), accountData);
                    }

                    // Queue uploads and downloads
                    c_2 resourceList = snapshot.b("resources");

                    // The order is needed. Stale local files are removed against the cloud list
                    // first. Then pendingTasks is replaced with an empty Vector, so both queue
                    // calls fill a fresh list. Only after that does resource listening start.
                    SynchronizeDeviceActivity.removeStaleLocalFiles((SynchronizeDeviceActivity) target, resourceList);
                    ((SynchronizeDeviceActivity)target).pendingTasks = new Vector();
                    SynchronizeDeviceActivity.queueRemoteItems((SynchronizeDeviceActivity)((SynchronizeDeviceActivity)target), resourceList);
                    SynchronizeDeviceActivity.queueUnsyncedPrivateItems((SynchronizeDeviceActivity)((SynchronizeDeviceActivity)target), resourceList);
                    SynchronizeDeviceActivity.listenResourceUpdates((SynchronizeDeviceActivity)target);
                }
                break;
            default:
                // The snapshot is applied only while allowUpdates is set.
                if (((UserAccountActivity)target).allowUpdates) {
                    ((UserAccountActivity) target).hideProgress();
                    PremiumStatus.update(((UserAccountActivity)target), snapshot);

                    // paid_android defaults to false and type to "-" when c() is false for their
                    // nodes.
                    boolean paid_android = false;
                    c_2 node = snapshot.b("paid_android");
                    if (node.c()) {
                        paid_android = ((Boolean) snapshot.b("paid_android").g()).booleanValue();
                    }

                    String type = "-";
                    node = snapshot.b("type");
                    if (node.c()) {
                        type = node.g().toString();
                    }

                    if ((paid_android && type.equals("registered")) || type.equals("premium")) {
                        Objects.requireNonNull(target);
                    }

                    // Expiry time and billing platform are overwritten only when present, so
                    // earlier values survive a snapshot that lacks them. updateViews runs after
                    // all the fields are set.
                    node = snapshot.b("expire_time");
                    if (node.c()) {
                        ((UserAccountActivity) target).premiumExpireTime = (Long) node.g();
                    }
                    node = snapshot.b("latest_billing_platform");
                    if (node.c()) {
                        ((UserAccountActivity) target).platform = node.g().toString();
                    }
                    ((UserAccountActivity) target).updateViews();
                    break;
                }
        }
    }
}
