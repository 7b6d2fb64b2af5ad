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
 * DateTimeLimitDialog, and any other value is OpeningHoursDialog.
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
         value = TextUtil.cleanName(((EditText)this.source).getText().toString());
         // A name that is empty after cleaning does nothing.
         if (!value.equals("")) {
            File filesDir = ((CourseImportActivity)this.owner).getFilesDir();
            File baseDir = new File(PathUtil.joinPath(filesDir, "/gpsorienteering"));
            File importFile = new File(baseDir.toString() + "/" + ((CourseImportActivity)this.owner).fileName);
            String extracted = (new KmlImporter()).extractMapImages((CourseImportActivity)this.owner, importFile, value, "");
            // An empty return means nothing was extracted, so the map list is left unchanged.
            if (!extracted.equals("")) {
               CourseImportActivity.populateMaps((CourseImportActivity)this.owner);
            }
         }
         break;
      case 1:
         value = "";
         // An empty value means no limit.
         if (!((DateTimeLimitDialog)this.owner).noLimitBox.isChecked()) {
            value = TextUtil.formatDate(((DateTimeLimitDialog)this.owner).calendar.getTime());
         }

         // isNew writes the start-open time, and otherwise the start-close time.
         if (((DateTimeLimitDialog)this.owner).isNew) {
            ((DateTimeLimitDialog)this.owner).coursePropertiesActivity.startOpenTime = value;
         } else {
            ((DateTimeLimitDialog)this.owner).coursePropertiesActivity.startCloseTime = value;
         }

         ((DateTimeLimitDialog)this.owner).coursePropertiesActivity.refreshLimits();
         break;
      default:
         if (((OpeningHoursDialog)this.owner).noLimitBox.isChecked()) {
            ((OpeningHoursDialog)this.owner).courseActivity.openingFrom = "";
            ((OpeningHoursDialog)this.owner).courseActivity.openingTo = "";
         } else {
            // Locale.US keeps the output in the same 24-hour form on every device, for example
            // "07:30".
            DateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
            ((OpeningHoursDialog)this.owner).courseActivity.openingFrom = format.format(((OpeningHoursDialog)this.owner).openTime.getTime());
            ((OpeningHoursDialog)this.owner).courseActivity.openingTo = format.format(((OpeningHoursDialog)this.owner).closeTime.getTime());
         }

         // Identical opening and closing times mean no opening hours
         if (((OpeningHoursDialog)this.owner).courseActivity.openingFrom.equals(((OpeningHoursDialog)this.owner).courseActivity.openingTo)) {
            ((OpeningHoursDialog)this.owner).courseActivity.openingFrom = "";
            ((OpeningHoursDialog)this.owner).courseActivity.openingTo = "";
         }

         ((OpeningHoursDialog)this.owner).courseActivity.refreshLimits();
      }

   }

   public DialogClickListener3(Object owner, Object source, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.source = source;
   }
}
