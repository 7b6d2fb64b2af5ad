/*
 * Dialog button handler whose mode chooses between fetching height data for the current course and
 * uploading the course directly.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class CourseHeightDialogListener
implements android.content.DialogInterface.OnClickListener
{
  final CourseActivity pActivity;
  public final int mode;
  
  public CourseHeightDialogListener(CourseActivity pActivity, int theMode)
  {
    
    mode=theMode;
    this.pActivity=pActivity;
  }
    
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    switch(mode)
    {
      default:
        // Other modes clear the pending-upload flag before uploading.
        pActivity.uploadingMapPending=false;
        CourseActivity.uploadCourse(pActivity);
      break;
      case 0:
        Intent intent;
        intent=new Intent(pActivity,CourseHeightDataFetchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("courseid",pActivity.courseId);
        intent.putExtras(bundle);
        // The height fetch receives the course id and reports back under request code 37;
        // liveTrackingFlag is set right after the launch.
        pActivity.startActivityForResult(intent,37);
        pActivity.liveTrackingFlag=true;
    }
  }
}
