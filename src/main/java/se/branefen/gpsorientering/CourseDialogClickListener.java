/*
 * Handles a dialog button according to the mode fixed at construction: mode 0 opens the user
 * account screen, and any other mode asks the course screen to start the race.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class CourseDialogClickListener
implements android.content.DialogInterface.OnClickListener
{
  final CourseActivity pActivity;
  public final int mode;
  
  public CourseDialogClickListener(CourseActivity pActivity, int theMode)
  {
    
    mode=theMode;
    this.pActivity=pActivity;
  }
    
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // The pressed button index is ignored; only mode decides what happens.
    switch(mode)
    {

      default:
        CourseActivity.startRaceIfPermitted(pActivity);
      break;

      case 0:
        Intent intent;
        intent=new Intent(pActivity,UserAccountActivity.class);     
        Bundle bundle = new Bundle();
        bundle.putString("action","default");
        intent.putExtras(bundle);
        // Request code 53 lets CourseActivity recognise this result when the account screen
        // returns.
        pActivity.startActivityForResult(intent,53);
    }
  }
}
