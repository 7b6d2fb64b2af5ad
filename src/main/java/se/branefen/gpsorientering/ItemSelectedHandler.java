/*
 * Serves as the spinner-selection listener for four different screens. The mode passed in decides
 * which activity type the listener casts to, so the two must match. Mode 0 recalibrates an
 * imported world-file map from a chosen UTM zone. Mode 1 reruns a map export when the selection
 * changes. Mode 2 shows details of the chosen import course. Any other mode saves a track
 * colour-coding choice.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.GeoPoint;

final class ItemSelectedHandler implements AdapterView.OnItemSelectedListener {
    public final int mode;
    final AppCompatActivity activity;

    public ItemSelectedHandler(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> av, View v, int n, long l) {
        Course course;

        // A mode paired with the wrong activity type throws ClassCastException at the first cast.
        switch (mode) {

            case 0:
                CalibrationWorldFileImportActivity that = (CalibrationWorldFileImportActivity) activity;
                // Selections are ignored unless a calibration is pending.
                if (that.awaitingCalibration) {
                    String zone = that.zoneSpinner.getSelectedItem().toString();
                    // An entry of "-", or a zero pixel size, resets everything. Both corner
                    // coordinates are cleared, point 1 goes to 0,0 and point 2 to the image's far
                    // corner in map units, and the scale bar is removed.
                    if (zone.equals("-") || that.pixelSizeX == 0.0d) {
                        that.latitude = that.longitude = 0.0d;
                        that.cornerLatitude = that.cornerLongitude = 0.0d;
                        that.openMapsButton.setVisibility(View.GONE);
                        that.mapView.coord1.latitude = 0.0d;
                        that.mapView.coord1.longitude = 0.0d;
                        that.mapView.coordSet1 = false;
                        that.mapView.setMapPoint1(0, 0);
                        that.mapView.mapSet1 = false;
                        that.mapView.coord2.latitude = 0.0d;
                        that.mapView.coord2.longitude = 0.0d;
                        that.mapView.coordSet2 = false;
                        that.mapView.setMapPoint2(that.imageWidth / that.mapView.getPixelSize() - 1, that.imageHeight / that.mapView.getPixelSize() - 1);
                        that.mapView.mapSet2 = false;
                        that.fixMarker = null;
                        that.mapImageView.invalidate();
                    } else {
                        // The zone text becomes its first word plus "H" if the entry contains
                        // "South", otherwise "N". For example "33 South" gives "33 H". An entry
                        // without a space makes substring throw.
                        that.lastMessage = zone.substring(0,zone.indexOf(' ')) + " ";
                        if (zone.contains("South")) {
                            that.lastMessage += "H";
                        } else {
                            that.lastMessage += "N";
                        }
                        String utmZone = that.lastMessage;
                        // The world-file origin is the top-left pixel, with easting held in
                        // originLongitude and northing in originLatitude.
                        double easting = that.originLongitude;
                        double northing = that.originLatitude;
                        // fails on a malformed zone number
                        Integer.parseInt(utmZone.split(" ")[0]);
                        double[] coordinates = that.converter.utmToLatLon(utmZone + " " + easting + " " + northing);
                        that.latitude = coordinates[0];
                        that.longitude = coordinates[1];

                        // The far corner uses the world-file affine terms, with northing reduced
                        // as rows go down. For example, size 0.5, rotation 0, a 1001×801 image and
                        // origin E500000 N6400000 give E500500 N6399600.
                        easting = that.pixelSizeX * (that.imageWidth - 1) +
                                that.rowRotation * (that.imageHeight - 1) + that.originLongitude;
                        northing = that.rowRotation * (that.imageWidth - 1) -
                                that.pixelSizeX * (that.imageHeight - 1) + that.originLatitude;

                        utmZone = that.lastMessage;
                        Integer.parseInt(utmZone.split(" ")[0]);
                        coordinates = that.converter.utmToLatLon(utmZone + " " + easting + " " + northing);
                        that.cornerLatitude = coordinates[0];
                        that.cornerLongitude = coordinates[1];
                        // The map centre is the plain midpoint of the two corners' latitude and
                        // longitude.
                        that.mapCenter = new GeoPoint((that.latitude + that.cornerLatitude) / 2,
                                (that.longitude + that.cornerLongitude) / 2);
                        that.openMapsButton.setVisibility(View.VISIBLE);
                        that.mapView.coord1.latitude = that.latitude;
                        that.mapView.coord1.longitude = that.longitude;
                        // A coordinate of exactly 0 counts as unset, so the flag is raised only
                        // when both values are non-zero.
                        if (that.latitude != 0.0 && that.longitude != 0.0) {
                            that.mapView.coordSet1 = true;
                        }
                        that.mapView.setMapPoint1(0, 0);
                        that.mapView.mapSet1 = true;
                        that.mapView.coord2.latitude = that.cornerLatitude;
                        that.mapView.coord2.longitude = that.cornerLongitude;
                        if (that.cornerLatitude != 0.0 && that.cornerLongitude != 0.0) {
                            that.mapView.coordSet2 = true;
                        }
                        that.mapView.setMapPoint2(that.imageWidth / that.mapView.getPixelSize() - 1, that.imageHeight / that.mapView.getPixelSize() - 1);
                        that.mapView.mapSet2 = true;
                        // calibrate runs after both points and their flags are set. The scale bar
                        // is then built from the calibrated map.
                        that.mapView.calibrate();
                        that.fixMarker = new ScaleBar(that.mapImageView, that.mapView);
                        that.mapImageView.invalidate();
                    }
                }
                break;

            case 1:
                // Selecting the current position again does nothing, so the export task does not
                // run twice.
                if (((CourseExportActivity) activity).qrPosition == n) break;
                ((CourseExportActivity) activity).qrPosition = n;
                new MapExportTask((CourseExportActivity) activity).execute("");
                break;

            case 2:
                String courseName = ((CourseImportActivity) activity).courseSpinner.getSelectedItem().toString();
                ((CourseImportActivity) activity).selectedCourse = null;
                if (courseName.equals("-")) {
                    ((CourseImportActivity) activity).courseNameField.setText("");
                    ((CourseImportActivity) activity).courseInfoView.setText("-");
                } else {
                    ((CourseImportActivity) activity).courseNameField.setText(courseName.trim());
                    // When the index exceeds the course list, the name is still set but the info
                    // text keeps its previous value.
                    if (((CourseImportActivity) activity).courses.size() > n) {
                        ((CourseImportActivity) activity).selectedCourse = course = (Course) ((CourseImportActivity) activity).courses.elementAt(n);
                        // Reads as the inner control count, the control_points string, then the
                        // total distance in metres.
                        String info = Integer.toString(course.getInnerControlCount()) + " " + ((CourseImportActivity) activity).getString(R.string.control_points) + ", " +
                                Integer.toString(course.getTotalDistance()) + " m";
                        ((CourseImportActivity) activity).courseInfoView.setText(info);
                    }
                }
                // Runs after every selection, including "-".
                CourseImportActivity.populateMaps((CourseImportActivity) activity);
                break;

            default:
                ((TrackSettingsActivity) activity).colorCoding = n;
                SharedPreferences.Editor editEntry = ((TrackSettingsActivity) activity).preferences.edit();
                editEntry.putInt("color_coding", ((TrackSettingsActivity) activity).colorCoding);
                editEntry.commit();
                ((TrackSettingsActivity) activity).loadSettings();
                break;


        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> av) {

        // Only mode 1 reacts. Its position is reset to 0, so a later choice of position 0 counts
        // as unchanged.
        switch (mode) {
            case 1:
                ((CourseExportActivity) activity).qrPosition = 0;
                break;

        }
    }
}
