package se.branefen.gpsorientering;

import android.content.DialogInterface;

import java.util.Map;
import java.util.Set;

import permission.PermissionHelper;

/**
 * OK on a dialog. Mode 0: CourseActivity's background location dialog asks for that permission
 * (request code 1). Mode 2: LivetrackActivity applies the runner selection. Mode 3:
 * OmapsMapActivity closes after a failed fetch.
 */
final class DismissListener implements DialogInterface.OnClickListener {
    final Object host;
    final int mode;

    DismissListener(Object host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                PermissionHelper.requestPermissions((CourseActivity) host, new String[] {"android.permission.ACCESS_BACKGROUND_LOCATION"}, 1);
                break;
            case 2: {
                // A checked runner that is not shown gets a listener; an unchecked one that is
                // shown loses it.
                LivetrackActivity activity = (LivetrackActivity) host;
                activity.addLiveUsers = false;
                int r = 0;
                for (Map.Entry<String, String> choice : (Set<Map.Entry<String, String>>) activity.runnerChoices.entrySet()) {
                    String key = choice.getValue();
                    boolean shown = activity.runners.containsKey(key);
                    if (activity.choiceChecked[r] && !shown) {
                        MapSettings settings = new MapSettings();
                        settings.map = LivetrackActivity.listenForRunner(activity, key);
                        settings.lapCount = LivetrackActivity.firstFreeLapCount(activity);
                        settings.courseName = key;
                        String name = choice.getKey();
                        settings.courseCode = name.substring(0, name.lastIndexOf(":"));
                        activity.runners.put(key, settings);
                    } else if (!activity.choiceChecked[r] && shown) {
                        activity.database.child(key).removeEventListener(((MapSettings) activity.runners.remove(key)).map);
                    }
                    r++;
                }
                break;
            }
            default:
                ((OmapsMapActivity) host).finish();
                break;
        }
    }
}
