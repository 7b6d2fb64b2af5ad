/*
 * Handles the cancelling of a dialog for one of two activities chosen by mode. Mode 0 only toasts
 * that the calibration action was cancelled, and any other mode closes OmapsMapActivity and then
 * toasts the same message.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

final class CancelListener implements DialogInterface.OnCancelListener
{
    final AppCompatActivity activity;
    public final int mode;

    public CancelListener(AppCompatActivity a, int m)
    {
        mode = m;
        activity = a;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        switch (mode)
        {
            case 0:
                Toast toast0 = Toast.makeText(((CalibrateMapActivity) activity).getApplicationContext(), ((CalibrateMapActivity) activity).getString(R.string.cancelled), Toast.LENGTH_SHORT);
                toast0.show();
                break;

            default:
                ((OmapsMapActivity) activity).finish();
                // The toast is built from the application context, so it can still show after
                // finish().
                Toast toast1 = Toast.makeText(((OmapsMapActivity) activity).getApplicationContext(), ((OmapsMapActivity) activity).getString(R.string.cancelled), Toast.LENGTH_SHORT);
                toast1.show();
        }
    }
}
