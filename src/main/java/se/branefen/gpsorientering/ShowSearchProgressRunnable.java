/*
 * Shows a spinner dialog with the map search message only if the activity is still loading, so a
 * search that already finished shows nothing.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;

final class ShowSearchProgressRunnable implements Runnable
{
  final OmapsListActivity pActivity;
  
  ShowSearchProgressRunnable(OmapsListActivity activity)
  {
    this.pActivity=activity;
  }
  
  public final void run() 
  {
    if(pActivity.loading) 
    {
      // Stored on the activity, replacing any earlier dialog reference.
      pActivity.progressDialog=new ProgressDialog(pActivity);
      pActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      pActivity.progressDialog.setMessage(pActivity.getString(R.string.searching_maps));
      pActivity.progressDialog.setOnCancelListener(pActivity.cancelListener);
      pActivity.progressDialog.show();
    }
  }
}
