/*
 * Handles clicks for several screens with one OnClickListener. The mode picks the action, and the
 * target is cast to that mode's screen: 0 CourseActivity, 1 CoursePropertiesActivity, 2
 * DateTimeDialog, 3 EndTimeSetting, 4 FileDeleteOnServerActivity, 5 MapInfoEditActivity, 6
 * RaceActivity, 7 RaceSupportSettingsActivity, and any other value UserAccountActivity. A target
 * of the wrong type for its mode fails with a ClassCastException on the first cast. Each branch
 * reads and writes the screen's fields directly. The listeners it creates for pickers, storage and
 * auth tasks are given this dispatcher.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Toast;

import app.mapimport.GeoPoint;
import app.mapimport.NetworkUtils;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import util.TextUtil;

/**
 * Click handler shared by several screens; the mode selects which screen's action runs.
 */
final class ClickDispatcher implements View.OnClickListener {
    /**
     * Fixed at construction and read on every click. Values 0 to 7 select their own branch, and
     * every other value falls to the account branch in default.
     */
    public final int mode;
    /**
     * The screen the click belongs to, typed as Object so one class can serve every mode. Each
     * branch casts it to the type its mode expects.
     */
    final Object target;

    /**
     * Every branch ends in a return. At most one screen action runs per click, and validation
     * failures only show a toast and leave the screen as it was.
     */
    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            // Starting a race first needs at least two controls. Only after that is the course's
            // status at the current time checked.
            case 0: {
                if (((CourseActivity) this.target).course.getControlCount() < 2) {
                    Toast.makeText(((CourseActivity) this.target).getApplicationContext(), R.string.run_course_requires_2cp, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The status decides the reply: 0 shows when the start opens, 1 goes on to the
                // race start, 2 shows that the course is closed, and 3 shows the daily opening
                // hours. Any other value does nothing.
                int status = ((CourseActivity) this.target).course.getStatusAt(new Date());
                if (status != 0) {
                    if (status != 1) {
                        String message;
                        if (status != 2) {
                            if (status != 3) {
                                return;
                            }
                            // The toast text is the opening_hours string, then ": ", the course's
                            // daily open value, " - " and the daily close value.
                            message = new StringBuilder().append(((CourseActivity) this.target).getString(R.string.opening_hours)).append(": ").append(((CourseActivity) this.target).course.getDailyOpen()).append(" - ").append(((CourseActivity) this.target).course.getDailyClose()).toString();
                            Toast.makeText(((CourseActivity) this.target).getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(((CourseActivity) this.target).getApplicationContext(), R.string.course_closed, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Only status 1 reaches the race start, and it goes through
                        // CourseActivity's static helper rather than starting the race here.
                        CourseActivity.startRaceIfPermitted((CourseActivity) this.target);
                        return;
                    }
                } else {
                    // The stored start-open text is parsed to milliseconds, then shown with the
                    // pattern "yyyy-MM-dd HH:mm" in the device's default time zone and locale.
                    long startOpens = TextUtil.parseDateTime(((CourseActivity) this.target).course.getStartOpens());
                    String formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(startOpens));
                    String message = new StringBuilder().append(((CourseActivity) this.target).getString(R.string.start_open)).append(" ").append(formatted).toString();
                    Toast.makeText(((CourseActivity) this.target).getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Saving the course properties runs a chain of checks in a fixed order. The first
            // failing check shows its toast and returns, so nothing is saved and the screen stays
            // open.
            case 1: {
                SharingStore sharingStore = new SharingStore(((CoursePropertiesActivity) this.target).getApplicationContext());
                // The course is refused as locked when isCourseShared is true for its id while
                // isShared is false for the same id.
                if (sharingStore.isCourseShared(((CoursePropertiesActivity) this.target).course.getCourseId()) && !sharingStore.isShared(((CoursePropertiesActivity) this.target).course.getCourseId())) {
                    Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), ((CoursePropertiesActivity) this.target).getString(R.string.locked_course), Toast.LENGTH_SHORT).show();
                    return;
                }
                String name = ((CoursePropertiesActivity) this.target).courseName.getText().toString();
                String mapCode;
                // Both values stay empty when spinner position 0 is chosen. The save then treats
                // the course as having no map.
                String mapName = mapCode = "";
                if (((CoursePropertiesActivity) this.target).mapSpinner.getSelectedItemPosition() > 0) {
                    // The spinner entry ends with the map code in brackets
                    String selected = ((CoursePropertiesActivity) this.target).mapSpinner.getSelectedItem().toString();
                    // The entry must end with one separator character, "(", an 8-character code
                    // and ")". For "Forest (ABCDEFGH)", length 17, the name is characters 0 to 5,
                    // "Forest", and the code is characters 8 to 15, "ABCDEFGH".
                    int length = selected.length();
                    mapName = selected.substring(0, length - 11);
                    mapCode = selected.substring(length - 9, length - 1);
                }
                String timeLimitText = ((CoursePropertiesActivity) this.target).timeLimitField.getText().toString();
                String penaltyTlText = ((CoursePropertiesActivity) this.target).penaltyTlField.getText().toString();
                String penaltyManText = ((CoursePropertiesActivity) this.target).penaltyManField.getText().toString();
                // An empty field defaults to 45. Text longer than 4 characters is replaced by
                // "9999" before parsing, so very long input becomes a value that the check below
                // rejects rather than a number too large for int.
                String valueText = timeLimitText.equals("") ? Integer.toString(45) : timeLimitText;
                if (valueText.length() > 4) {
                    valueText = "9999";
                }
                // Values above 1440 are refused: "2000" gives 2000 and is rejected, "12345"
                // becomes 9999 and is rejected, and "90" passes.
                int raceTimeLimit = Integer.parseInt(valueText);
                if (raceTimeLimit > 1440) {
                    Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), R.string.max_time_limit, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The time-limit penalty defaults to 3 when empty. It is cut to "999" past 3
                // characters and refused above 100.
                valueText = penaltyTlText.equals("") ? Integer.toString(3) : penaltyTlText;
                if (valueText.length() > 3) {
                    valueText = "999";
                }
                int penaltyTimeLimit = Integer.parseInt(valueText);
                if (penaltyTimeLimit > 100) {
                    Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), R.string.max_penalty_time_limit, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The manual penalty follows the same rule with a default of 2: cut to "999" past
                // 3 characters and refused above 100.
                valueText = penaltyManText.equals("") ? Integer.toString(2) : penaltyManText;
                if (valueText.length() > 3) {
                    valueText = "999";
                }
                int penaltyManual = Integer.parseInt(valueText);
                if (penaltyManual > 100) {
                    Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), R.string.max_penalty_manual, Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty required count means 0. Text longer than 3 characters becomes 999, so
                // it always fails the upper bound below.
                valueText = ((CoursePropertiesActivity) this.target).requiredNbCpField.getText().toString();
                if (valueText.equals("")) {
                    valueText = "0";
                }
                int requiredNbCp = Integer.parseInt((valueText.length() > 3) ? "999" : valueText);
                // The accepted range is 0 up to the course's inner control count. With 5 inner
                // controls, "6" and "-1" are refused while "0" and "5" pass.
                if ((requiredNbCp < 0) || (requiredNbCp > ((CoursePropertiesActivity) this.target).course.getInnerControlCount())) {
                    Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), R.string.invalid_reqnbcp, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The five checkbox states are read once here. They are used both in the unchanged
                // comparison and in the setters below.
                boolean allowShowPosition = ((CoursePropertiesActivity) this.target).olSupportBox.isChecked();
                boolean allowLiveTracking = ((CoursePropertiesActivity) this.target).liveTrackingBox.isChecked();
                boolean allowPause = ((CoursePropertiesActivity) this.target).pauseBox.isChecked();
                boolean mazeWalls = ((CoursePropertiesActivity) this.target).mazeBox.isChecked();
                boolean hideUntilStartOpens = ((CoursePropertiesActivity) this.target).hideBeforeOpenBox.isChecked();
                // A course without a map needs at least two controls. The same rule guards the
                // race start in mode 0.
                if (mapName.equals("") && ((CoursePropertiesActivity) this.target).course.getControlCount() < 2) {
                    Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), ((CoursePropertiesActivity) this.target).getString(R.string.msg_course_no_map_at_least2cp), Toast.LENGTH_LONG).show();
                    return;
                }
                // The order of the start times is checked only when both are set. A close time
                // equal to the open time passes.
                if (!((CoursePropertiesActivity) this.target).startOpenTime.equals("") && !((CoursePropertiesActivity) this.target).startCloseTime.equals("")) {
                    long startOpens = TextUtil.parseDateTime(((CoursePropertiesActivity) this.target).startOpenTime);
                    if (TextUtil.parseDateTime(((CoursePropertiesActivity) this.target).startCloseTime) < startOpens) {
                        Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), ((CoursePropertiesActivity) this.target).getString(R.string.start_close_before_open), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The name is checked for emptiness first and for invalid characters second. The
                // second toast appends the list of refused characters after a colon.
                if (name.equals("")) {
                    Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), ((CoursePropertiesActivity) this.target).getString(R.string.msg_course_name_missing), Toast.LENGTH_LONG).show();
                } else {
                    // With a valid name, the dispatch goes on to compare the form with the stored
                    // course.
                    if (TextUtil.hasInvalidChars(name)) {
                        Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), ((CoursePropertiesActivity) this.target).getString(R.string.msg_course_name_invalid_chars) + ":\n / \\ ? % * : | \" < > &", Toast.LENGTH_SHORT).show();
                    } else {
                        // Every form value is compared with the course's stored value. Only the
                        // map name is compared, not the map code.
                        if (name.equals(((CoursePropertiesActivity) this.target).course.getRteName())
                                && allowShowPosition == ((CoursePropertiesActivity) this.target).course.isAllowShowPosition()
                                && allowLiveTracking == ((CoursePropertiesActivity) this.target).course.isAllowLiveTracking()
                                && allowPause == ((CoursePropertiesActivity) this.target).course.isAllowPause()
                                && mazeWalls == ((CoursePropertiesActivity) this.target).course.hasMazeWalls()
                                && ((CoursePropertiesActivity) this.target).selectedType == ((CoursePropertiesActivity) this.target).course.getRaceType()
                                && raceTimeLimit == ((CoursePropertiesActivity) this.target).course.getRaceTimeLimit()
                                && penaltyTimeLimit == ((CoursePropertiesActivity) this.target).course.getPenaltyTimeLimit()
                                && penaltyManual == ((CoursePropertiesActivity) this.target).course.getPenaltyManual()
                                && requiredNbCp == ((CoursePropertiesActivity) this.target).course.getRequiredNbCp()
                                && mapName.equals(((CoursePropertiesActivity) this.target).course.getMap())
                                && ((CoursePropertiesActivity) this.target).startOpenTime.equals(((CoursePropertiesActivity) this.target).course.getStartOpens())
                                && ((CoursePropertiesActivity) this.target).startCloseTime.equals(((CoursePropertiesActivity) this.target).course.getStartCloses())
                                && ((CoursePropertiesActivity) this.target).openingFrom.equals(((CoursePropertiesActivity) this.target).course.getDailyOpen())
                                && ((CoursePropertiesActivity) this.target).openingTo.equals(((CoursePropertiesActivity) this.target).course.getDailyClose())
                                && hideUntilStartOpens == ((CoursePropertiesActivity) this.target).course.isHideUntilStartOpens()) {

                            // When nothing differs the screen finishes with RESULT_OK and no file
                            // is written and nothing is uploaded.
                            Toast.makeText(((CoursePropertiesActivity) this.target).getApplicationContext(), R.string.no_change_no_save, Toast.LENGTH_SHORT).show();
                            ((CoursePropertiesActivity) this.target).setResult(Activity.RESULT_OK);
                        } else {

                            // Walls change only when the maze box was toggled. Turning it on
                            // builds wall segments from a grid over the course's min and max
                            // latitude and longitude, and turning it off sets the walls to null.
                            if (mazeWalls != ((CoursePropertiesActivity) this.target).course.hasMazeWalls()) {
                                if (mazeWalls) {
                                    GeoPoint minPoint = new GeoPoint(((CoursePropertiesActivity) this.target).course.getMinLat(), ((CoursePropertiesActivity) this.target).course.getMinLon());
                                    GeoPoint maxPoint = new GeoPoint(((CoursePropertiesActivity) this.target).course.getMaxLat(), ((CoursePropertiesActivity) this.target).course.getMaxLon());
                                    CourseGridBuilder gridBuilder = new CourseGridBuilder(minPoint, maxPoint);
                                    gridBuilder.setCourse(((CoursePropertiesActivity) this.target).course);
                                    ((CoursePropertiesActivity) this.target).course.setWalls(gridBuilder.buildSegments());
                                } else {

                                    ((CoursePropertiesActivity) this.target).course.setWalls(null);
                                }
                            }
                            // This is checked before setRteName below, while the course still
                            // holds the old name.
                            if (!name.equals(((CoursePropertiesActivity) this.target).course.getRteName())) {
                                // The course is renamed, so the file stored under the old name is removed
                                String oldPath = new StringBuilder("/gpsorienteering/courses/").append(TextUtil.courseFileName(((CoursePropertiesActivity) this.target).course.getRteName(), ((CoursePropertiesActivity) this.target).courseId)).toString();
                                // The old path is built from getRteName before the rename is
                                // applied, so this delete must stay ahead of setRteName. Moved
                                // after it, the delete would remove the file under the new name
                                // instead. The delete's result is not checked.
                                File filesDir = ((CoursePropertiesActivity) this.target).getFilesDir();
                                new File(filesDir, oldPath).delete();
                            }
                            ((CoursePropertiesActivity) this.target).course.setRteName(name);
                            ((CoursePropertiesActivity) this.target).course.setMap(mapName, mapCode);
                            ((CoursePropertiesActivity) this.target).course.setRaceType(((CoursePropertiesActivity) this.target).selectedType);
                            ((CoursePropertiesActivity) this.target).course.setRaceTimeLimit(raceTimeLimit);
                            ((CoursePropertiesActivity) this.target).course.setPenaltyTimeLimit(penaltyTimeLimit);
                            ((CoursePropertiesActivity) this.target).course.setPenaltyManual(penaltyManual);
                            ((CoursePropertiesActivity) this.target).course.setAllowShowPosition(allowShowPosition);
                            ((CoursePropertiesActivity) this.target).course.setAllowLiveTracking(allowLiveTracking);
                            ((CoursePropertiesActivity) this.target).course.setAllowPause(allowPause);
                            ((CoursePropertiesActivity) this.target).course.setRequiredNbCp(requiredNbCp);
                            ((CoursePropertiesActivity) this.target).course.setStartOpens(((CoursePropertiesActivity) this.target).startOpenTime);
                            ((CoursePropertiesActivity) this.target).course.setEndMarker(((CoursePropertiesActivity) this.target).startCloseTime);
                            ((CoursePropertiesActivity) this.target).course.setDailyOpen(((CoursePropertiesActivity) this.target).openingFrom);
                            ((CoursePropertiesActivity) this.target).course.setDailyClose(((CoursePropertiesActivity) this.target).openingTo);
                            ((CoursePropertiesActivity) this.target).course.setHideUntilStartOpens(hideUntilStartOpens);

                            ((CoursePropertiesActivity) this.target).course.saveToFile(((CoursePropertiesActivity) this.target), ((CoursePropertiesActivity) this.target).username);
                            // This test uses the screen's courseId field, while the lock check
                            // above used course.getCourseId(). For a course that passes it, the
                            // saved course is uploaded and its change is announced on the server.
                            if (sharingStore.isShared(((CoursePropertiesActivity) this.target).courseId)) {

                                String courseName = ((CoursePropertiesActivity) this.target).course.getRteName();
                                String courseId = ((CoursePropertiesActivity) this.target).course.getCourseId();
                                CourseUploader uploader = new CourseUploader();
                                // The activity is passed twice, once in each of the two leading
                                // parameters. The other values are passed as literals.
                                uploader.start(((CoursePropertiesActivity) this.target), ((CoursePropertiesActivity) this.target), false, 8, courseName, courseId, "");

                                ((CoursePropertiesActivity) this.target).setResult(219);
                                // The current time in milliseconds is used as the key of the new
                                // updated_resources entry. That entry gets the type "course", an
                                // empty subcode and the course id as its code.
                                String timestamp = Long.toString(new Date().getTime());
                                DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
                                reference.child("updated_resources").child(timestamp).child("type").setValue("course");
                                reference.child("updated_resources").child(timestamp).child("subcode").setValue("");
                                reference.child("updated_resources").child(timestamp).child("code").setValue(((CoursePropertiesActivity) this.target).course.getCourseId());
                                // A new SharingStore is created to add the key to updateList and
                                // save it, rather than reusing the store that was made for the
                                // lock check.
                                SharingStore updatedStore = new SharingStore(((CoursePropertiesActivity) this.target).getApplicationContext());
                                updatedStore.updateList.add(timestamp);
                                updatedStore.save(((CoursePropertiesActivity) this.target));
                            }
                            ((CoursePropertiesActivity) this.target).setResult(219);
                        }
                        ((CoursePropertiesActivity) this.target).finish();
                    }
                }
                // This return is reached only after the finish, or after a name toast that leaves
                // the screen open.
                return;
            }
            // The date picker opens on the dialog's calendar. The picked date goes to a
            // DatePickerListener that is given this dispatcher.
            case 2: {
                // MONTH is zero-based, as the picker takes it, so the picker opens on the stored
                // date.
                new DatePickerDialog(((DateTimeDialog) this.target).propertiesActivity, new DatePickerListener(this), ((DateTimeDialog) this.target).calendar.get(Calendar.YEAR), ((DateTimeDialog) this.target).calendar.get(Calendar.MONTH), ((DateTimeDialog) this.target).calendar.get(Calendar.DAY_OF_MONTH)).show();
                return;
            }
            // The time picker opens on the hour and minute of EndTimeSetting's closeTime, and its
            // result goes to a TimeSetListener that is given this dispatcher.
            case 3: {
                // The final true selects the 24-hour picker.
                new TimePickerDialog(((EndTimeSetting) this.target).courseActivity, new TimeSetListener(this), ((EndTimeSetting) this.target).closeTime.get(Calendar.HOUR_OF_DAY), ((EndTimeSetting) this.target).closeTime.get(Calendar.MINUTE), true).show();
                return;
            }
            // The progress dialog is kept in the activity's field and shown before the storage
            // delete is issued.
            case 4: {
                ((FileDeleteOnServerActivity) this.target).progressDialog = new ProgressDialog(((FileDeleteOnServerActivity) this.target));
                ((FileDeleteOnServerActivity) this.target).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // A message and cancel listener are attached only for the public database. For
                // the private one the dialog shows without either.
                if (!(((FileDeleteOnServerActivity) this.target).isPrivate)) {

                    ((FileDeleteOnServerActivity) this.target).progressDialog.setMessage(((FileDeleteOnServerActivity) this.target).getString(R.string.deleting_file_from_server));
                    ((FileDeleteOnServerActivity) this.target).progressDialog.setOnCancelListener(((FileDeleteOnServerActivity) this.target).cancelDialogListener);
                }
                ((FileDeleteOnServerActivity) this.target).progressDialog.show();
                // A set subfolder gets its trailing "/" before the storage delete is issued.
                if (!(((FileDeleteOnServerActivity) this.target).subfolder.equals(""))) {
                    ((FileDeleteOnServerActivity) this.target).subfolder += "/";
                }
                // The local name is the id code followed by ".koc". It is also the server name for
                // every case except item type 4 on the public database.
                String fileName = TextUtil.join(new StringBuilder(), ((FileDeleteOnServerActivity) this.target).idCode, ".koc");
                // Item type 4 on the public database is stored as the event code plus ".koe".
                // Everything else uses the id code plus ".koc".
                String serverFileName = ((FileDeleteOnServerActivity) this.target).itemType == 4 && !((FileDeleteOnServerActivity) this.target).isPrivate
                        ? TextUtil.encodeName(((FileDeleteOnServerActivity) this.target).idCode) + ".koe" : fileName;
                // The storage path is basePath, subfolder and file name joined without any added
                // separator. For example "maps/" + "x/" + "abc.koc" gives "maps/x/abc.koc", so
                // basePath must carry its own trailing "/" when one is needed.
                FirebaseStorage.getInstance().getReference()
                        .child(((FileDeleteOnServerActivity) this.target).basePath + ((FileDeleteOnServerActivity) this.target).subfolder + serverFileName)
                        .delete().addOnSuccessListener(new FileDeleteSuccessListener(this, 0)).addOnFailureListener(new FileDeleteFailureListener(this, 0));
                return;
            }
            // The map name is sanitized before its empty check, so a name that sanitizing empties
            // is refused too.
            case 5: {
                String mapName = TextUtil.sanitize(((MapInfoEditActivity) this.target).nameEdit.getText().toString());
                if (mapName.equals("")) {
                    Toast.makeText((MapInfoEditActivity) this.target, R.string.illegal_name_empty, Toast.LENGTH_SHORT).show();
                } else {
                    ((MapInfoEditActivity) this.target).mapRecord.setMapName(mapName);
                    ((MapInfoEditActivity) this.target).mapRecord.setYear(((MapInfoEditActivity) this.target).yearSpinner.getSelectedItem().toString());
                    ((MapInfoEditActivity) this.target).mapRecord.setScaleText(((MapInfoEditActivity) this.target).scaleSpinner.getSelectedItem().toString());
                    ((MapInfoEditActivity) this.target).mapRecord.setCountry(((MapInfoEditActivity) this.target).countrySpinner.getSelectedItem().toString());
                    ((MapInfoEditActivity) this.target).mapRecord.setOwner(TextUtil.sanitize(((MapInfoEditActivity) this.target).ownerEdit.getText().toString()));
                    ((MapInfoEditActivity) this.target).mapRecord.setComment(TextUtil.sanitize(((MapInfoEditActivity) this.target).commentEdit.getText().toString()));
                    ((MapInfoEditActivity) this.target).mapRecord.saveXml(((MapInfoEditActivity) this.target).userName, true);
                    ((MapInfoEditActivity) this.target).setResult(219);
                    ((MapInfoEditActivity) this.target).finish();
                }
                return;
            }
            // The map view is shown and the race list is hidden.
            case 6: {
                ((RaceActivity) this.target).mapView.setVisibility(View.VISIBLE);
                ((RaceActivity) this.target).performRaceList.setVisibility(View.GONE);
                return;
            }
            // The settings screen recomputes its own visibility.
            case 7: {
                ((RaceSupportSettingsActivity) this.target).updateVisibility();
                return;
            }
            // The account branch first needs a reachable server, which NetworkUtils treats as
            // network up, a supported version and no maintenance. Without it the screen closes
            // after the toast.
            default: {
                if (!(NetworkUtils.isServerAvailable())) {

                    Toast.makeText(((UserAccountActivity) this.target).getApplicationContext(), ((UserAccountActivity) this.target).getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();

                    ((UserAccountActivity) this.target).finish();
                } else {
                    // State 0 is login and state 3 is registration. Any other state does nothing
                    // on click.
                    if ((((UserAccountActivity) this.target).accountState == 0)) {
                        ((UserAccountActivity) this.target).userEmail = ((UserAccountActivity) this.target).emailEdit.getText().toString().trim();
                        // The e-mail is trimmed before its empty check, and the trimmed value is
                        // kept on the screen for the sign-in call.
                        if ((((UserAccountActivity) this.target).userEmail.equals(""))) {
                            Toast.makeText(((UserAccountActivity) this.target).getApplicationContext(), ((UserAccountActivity) this.target).getString(R.string.email_missing), Toast.LENGTH_LONG).show();
                        } else {
                            ((UserAccountActivity) this.target).userPassword = ((UserAccountActivity) this.target).passwordEdit.getText().toString().trim();
                            // Login accepts a trimmed password of 2 or more characters, while
                            // registration below needs 8.
                            if ((((UserAccountActivity) this.target).userPassword.length() < 2)) {
                                Toast.makeText(((UserAccountActivity) this.target).getApplicationContext(), R.string.password_too_short, Toast.LENGTH_LONG).show();
                            } else {
                                // The network is checked again with this screen's context just
                                // before sign-in. The result goes to UserLoginCompleteListener,
                                // bound to the activity's lifecycle.
                                if (!(NetworkUtils.isNetworkAvailable(((UserAccountActivity) this.target).getApplicationContext()))) {
                                    Toast.makeText(((UserAccountActivity) this.target).getApplicationContext(), ((UserAccountActivity) this.target).getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                                } else {
                                    ((UserAccountActivity) this.target).showProgress();
                                    ((UserAccountActivity) this.target).auth.signInWithEmailAndPassword(((UserAccountActivity) this.target).userEmail, ((UserAccountActivity) this.target).userPassword).addOnCompleteListener(((UserAccountActivity) this.target), new UserLoginCompleteListener(this));
                                }
                            }
                        }
                    } else {

                        // Registration checks, in order, the username, the e-mail, a password of
                        // at least 8 characters and a matching second entry. No toast comes from
                        // this branch when the username check fails.
                        if ((((UserAccountActivity) this.target).accountState == 3)) {
                            String username = ((UserAccountActivity) this.target).usernameEdit.getText().toString();
                            if ((((UserAccountActivity) this.target).isValidUsername(username))) {
                                ((UserAccountActivity) this.target).userEmail = ((UserAccountActivity) this.target).emailEdit.getText().toString().trim();
                                if ((((UserAccountActivity) this.target).userEmail.equals(""))) {
                                    Toast.makeText(((UserAccountActivity) this.target).getApplicationContext(), R.string.email_missing, Toast.LENGTH_LONG).show();
                                } else {
                                    ((UserAccountActivity) this.target).userPassword = ((UserAccountActivity) this.target).passwordEdit.getText().toString().trim();
                                    if ((((UserAccountActivity) this.target).userPassword.length() < 8)) {
                                        Toast.makeText(((UserAccountActivity) this.target).getApplicationContext(), R.string.password_too_short, Toast.LENGTH_LONG).show();
                                    } else {
                                        // The confirmation field is trimmed the same way as the
                                        // password before they are compared.
                                        if (!((UserAccountActivity) this.target).password2Edit.getText().toString().trim().equals(((UserAccountActivity) this.target).userPassword)) {
                                            Toast.makeText(((UserAccountActivity) this.target).getApplicationContext(), R.string.passwords_dont_match, Toast.LENGTH_LONG).show();
                                        } else {
                                            if (!(NetworkUtils.isNetworkAvailable(((UserAccountActivity) this.target).getApplicationContext()))) {
                                                Toast.makeText(((UserAccountActivity) this.target).getApplicationContext(), ((UserAccountActivity) this.target).getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                                            } else {
                                                ((UserAccountActivity) this.target).showProgress();
                                                // Without a signed-in user a new e-mail account is
                                                // created, and AuthCompleteListener with mode 0 gets
                                                // the result.
                                                if (((UserAccountActivity) this.target).auth.getCurrentUser() == null) {
                                                    ((UserAccountActivity) this.target).auth.createUserWithEmailAndPassword(((UserAccountActivity) this.target).userEmail, ((UserAccountActivity) this.target).userPassword).addOnCompleteListener(((UserAccountActivity) this.target), new AuthCompleteListener(this, 0));
                                                } else {
                                                    // An account already signed in gets the e-mail credential linked to it
                                                    AuthCredential credential = EmailAuthProvider.getCredential(((UserAccountActivity) this.target).userEmail, ((UserAccountActivity) this.target).userPassword);
                                                    // The current user is read a second time here, so
                                                    // requireNonNull throws a NullPointerException if
                                                    // the user became null since the check above.
                                                    FirebaseUser user = ((UserAccountActivity) this.target).auth.getCurrentUser();
                                                    Objects.requireNonNull(user);
                                                    // The credential call's completion goes to
                                                    // UserAccountCompleteListener, bound to the
                                                    // activity.
                                                    FirebaseAuth.getInstance(user.F()).p(user, credential).addOnCompleteListener(((UserAccountActivity) this.target), new UserAccountCompleteListener(this));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Mode and target are stored as given. No check ties the target's type to the mode until
     * onClick casts it.
     */
    public ClickDispatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
