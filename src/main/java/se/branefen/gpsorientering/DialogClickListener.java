/*
 * Handles confirm presses from dialogs on several screens, picking the action by the code passed
 * at construction and casting host to the type that code expects. The actions finish screens or
 * share a course code as text or with a QR image. They can also open the system document picker
 * for course or result import, save an edited course, store a sort choice for the result list, or
 * clear a pending search flag.
 */
package se.branefen.gpsorientering;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import qrcode.QrEncodeException;
import render.MapRenderer;

import java.io.File;

final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    final Object host;

    public DialogClickListener(Object host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                ((CalibrateMapActivity) host).finish();
                break;
            case 1: {
                CourseActivity courseActivity = (CourseActivity) host;
                // The shared text joins the course name, course id and menuTextA with localized
                // labels. It is copied to the clipboard before any chooser opens, so the copy
                // remains even if sharing goes no further.
                String code = courseActivity.getString(R.string.course) + ": " + courseActivity.course.getRteName() + ", "
                        + courseActivity.getString(R.string.code) + ": " + courseActivity.course.getCourseId() + " " + courseActivity.menuTextA;
                ClipboardManager clipboard = (ClipboardManager)
                        ((CourseActivity) host).getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip;

                clip = ClipData.newPlainText(courseActivity.getString(R.string.share_course_code), code);
                clipboard.setPrimaryClip(clip);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, code);
                // With resetFlag set, a QR image of the course link is attached as PNG; otherwise
                // plain text is shared.
                if (courseActivity.resetFlag) {
                    MapRenderer renderer = new MapRenderer();
                    Bitmap qrcode;
                    // If rendering throws QrEncodeException, the chooser is never started, so
                    // nothing is shared beyond the clipboard copy.
                    try {
                        qrcode = renderer.render(courseActivity,
                                "https://courses.example/?coursecode=" + courseActivity.courseId);
                        File file = CourseActivity.saveQrCodeFile(courseActivity, qrcode);
                        // The file is exposed through a FileProvider authority made of the package
                        // name plus ".provider". FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                        // app read it.
                        Uri photoURI = FileProvider.getUriForFile(courseActivity, courseActivity.getApplicationContext().getPackageName() + ".provider", file);
                        intent.putExtra(Intent.EXTRA_STREAM, photoURI);
                        intent.setType("image/png");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        courseActivity.startActivity(Intent.createChooser(intent, courseActivity.
                                getResources().getText(R.string.share_course_code) + " " + courseActivity.course.getCourseId()));
                    } catch (QrEncodeException exception) {
                        exception.printStackTrace();
                    }
                } else {
                    intent.setType("text/plain");
                    courseActivity.startActivity(Intent.createChooser(intent, courseActivity.
                            getResources().getText(R.string.share_course_code)));
                }
                break;
            }
            case 2: {
                CourseImportActivity importActivity = (CourseImportActivity) host;
                String[] mimetypes = {"application/octet-stream","application/vnd.google-earth.kml+xml",
                        "application/vnd.google-earth.kmz","application/gpx+xml"};
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                importActivity.startActivityForResult(intent, 59);
                break;
            }
            case 3: {
                EditCourseActivity editor = (EditCourseActivity) host;
                // When pendingSave is set, the course's elevation data is cleared before it is
                // saved.
                if (editor.pendingSave) {
                    editor.course.clearElevation();
                }
                editor.course.saveToFile(editor, editor.userName);
                // After saving, mode is set to -1 and the modified and pendingSave flags are
                // cleared. Result 219 is returned to the caller before finish.
                editor.setMode(-1);
                editor.setModified(false);
                editor.pendingSave = false;
                editor.setResult(219);
                editor.finish();
                break;
            }
            case 4:
                ((FileDownloadActivity) host).finish();
                break;
            case 5: {
                // The preferences come from the activity of the result list fragment that the
                // ClickHandler host owns, not from host itself.
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(((ResultListFragment) ((ClickHandler) host).owner).getActivity());
                SharedPreferences.Editor prefEditor = myPrefs.edit();
                // Choice 0 stores sort_results "1" and any other choice stores "3". The list is
                // then re-sorted and the filter reapplied, in that order, before the dialog is
                // dismissed.
                if (which == 0) {
                    prefEditor.putString("sort_results", "1");
                } else {
                    prefEditor.putString("sort_results", "3");
                }
                prefEditor.commit();
                ((ResultListFragment) ((ClickHandler) host).owner).sortResults();
                ((ResultListFragment) ((ClickHandler) host).owner).applyFilter();
                dialog.dismiss();
                break;
            }
            case 6: {
                ((OmapsSearchActivity) host).pendingSearch = false;
                break;
            }
            // Any code above 6 opens the picker for result import, limited to two types.
            default: {
                ResultImportActivity importActivity = (ResultImportActivity) host;
                String[] mimetypes = {"application/octet-stream","application/gpx+xml"};
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                importActivity.startActivityForResult(intent, 59);
            }
        }
    }
}
