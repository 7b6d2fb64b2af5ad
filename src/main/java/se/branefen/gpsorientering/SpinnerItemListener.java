/*
 * Listens for course type selection on a spinner. Kind 0 targets CoursePropertiesActivity and any
 * other kind targets CreateNewCourseActivity. A selection stores the position as selectedType and
 * then applies that type. When nothing is selected, selectedType is set to -1 and no type is
 * applied.
 */
package se.branefen.gpsorientering;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

final class SpinnerItemListener implements AdapterView.OnItemSelectedListener {

    final AppCompatActivity target;
    public final int kind;

    public SpinnerItemListener(AppCompatActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int pos, long id) {
        switch (kind) {
            case 0:
                ((CoursePropertiesActivity)target).selectedType = pos;
                ((CoursePropertiesActivity)target).applyCourseType(pos, true);
                break;
            default:
                ((CreateNewCourseActivity)target).selectedType = pos;
                // The create screen applies the type through a static method that takes the
                // activity as its first argument.
                CreateNewCourseActivity.applyCourseType((CreateNewCourseActivity)target, pos);
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        switch (kind) {
            case 0:
                ((CoursePropertiesActivity) target).selectedType = -1;
                break;
            default:
                ((CreateNewCourseActivity)target).selectedType = -1;
                break;
        }
    }

}
