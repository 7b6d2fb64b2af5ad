/*
 * Handles the confirm button of three dialogs, writing the chosen value into the owning screen and
 * then having it refresh what it shows.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.mapimport.KmlImporter;
import app.mapimport.PathUtil;
import util.TextUtil;

/**
 * The owner type depends on the mode: 0 is CourseImportActivity with an EditText source, 1 is
 * DateTimeDialog, and any other value is EndTimeSetting.
 */
final class DialogClickListener3 implements DialogInterface.OnClickListener {
   final Object source;
   public final int mode;
   final Object owner;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      String value;
      switch(this.mode) {
      case 0:
         // Sanitized text from the field; an empty result skips the import.
         value = TextUtil.sanitize(((EditText)this.source).getText().toString());
         if (!value.equals("")) {
            File filesDir = ((CourseImportActivity)this.owner).getFilesDir();
            File baseDir = new File(PathUtil.joinPath(filesDir, "/gpsorienteering"));
            // The import file sits at filesDir/gpsorienteering/<fileName of the activity>; the map
            // list is rebuilt only when extraction returns a non-empty string.
            File importFile = new File(baseDir.toString() + "/" + ((CourseImportActivity)this.owner).fileName);
            String extracted = (new KmlImporter()).extractMapImages((CourseImportActivity)this.owner, importFile, value, "");
            if (!extracted.equals("")) {
               CourseImportActivity.populateMaps((CourseImportActivity)this.owner);
            }
         }
         break;
      case 1:
         // An empty string means no limit and is stored when the no-limit box is checked.
         value = "";
         if (!((DateTimeDialog)this.owner).noLimitBox.isChecked()) {
            value = TextUtil.formatDateTime(((DateTimeDialog)this.owner).calendar.getTime());
         }

         // isNew decides whether the opening or the closing start time receives the value.
         if (((DateTimeDialog)this.owner).isNew) {
            ((DateTimeDialog)this.owner).propertiesActivity.startOpenTime = value;
         } else {
            ((DateTimeDialog)this.owner).propertiesActivity.startCloseTime = value;
         }

         ((DateTimeDialog)this.owner).propertiesActivity.refreshLimits();
         break;
      default:
         // A checked no-limit box clears both times.
         if (((EndTimeSetting)this.owner).noLimitBox.isChecked()) {
            ((EndTimeSetting)this.owner).courseActivity.openingFrom = "";
            ((EndTimeSetting)this.owner).courseActivity.openingTo = "";
         } else {
            // 24-hour format in a fixed locale, so a quarter past nine in the evening is stored as
            // "21:15" whatever the device language.
            DateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
            ((EndTimeSetting)this.owner).courseActivity.openingFrom = format.format(((EndTimeSetting)this.owner).openTime.getTime());
            ((EndTimeSetting)this.owner).courseActivity.openingTo = format.format(((EndTimeSetting)this.owner).closeTime.getTime());
         }

         // Identical opening and closing times mean no opening hours
         if (((EndTimeSetting)this.owner).courseActivity.openingFrom.equals(((EndTimeSetting)this.owner).courseActivity.openingTo)) {
            ((EndTimeSetting)this.owner).courseActivity.openingFrom = "";
            ((EndTimeSetting)this.owner).courseActivity.openingTo = "";
         }

         ((EndTimeSetting)this.owner).courseActivity.refreshLimits();
      }

   }

   public DialogClickListener3(Object owner, Object source, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.source = source;
   }
}
