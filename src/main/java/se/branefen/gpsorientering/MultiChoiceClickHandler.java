package se.branefen.gpsorientering;

import android.content.DialogInterface;

/**
 * Check boxes of a dialog. Mode 0: CourseActivity's share dialog, item 0 includes the QR code and
 * item 1 the start position. Mode 1: the legs that ResultMapActivity shows.
 */
final class MultiChoiceClickHandler implements DialogInterface.OnMultiChoiceClickListener {
    final Object host;
    final int mode;

    MultiChoiceClickHandler(Object host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (mode) {
            case 0: {
                CourseActivity activity = (CourseActivity) host;
                if (which == 0) {
                    activity.resetFlag = isChecked;
                } else {
                    ControlMarker start = (ControlMarker) activity.course.getControls().elementAt(0);
                    activity.menuTextA = isChecked ? activity.getString(R.string.start) + ": " + start.posX + ", " + start.posY : "";
                }
                break;
            }
            default:
                ((ResultMapActivity) ((ActionClickListener2) host).target).legChecked[which] = isChecked;
                break;
        }
    }
}
