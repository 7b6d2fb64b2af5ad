/*
 * Premium purchase screen: three radio buttons for a ten-day pass, a monthly plan and a yearly
 * plan, labeled with formatted prices from the PremiumBilling singleton, and one action button
 * that is enabled only while selectedTitle is non-empty. onPurchaseResult maps codes 0 to 3 to a
 * success dialog, an unavailable message, a silent close, or a slow-purchase message, and it
 * closes the progress dialog in each case. loadAccount attaches a listener to
 * "users/<uid>/account" in the Firebase database for the signed-in user, and onStop detaches it
 * again and closes any progress dialog. The purchaseDone flag makes the success dialog appear only
 * once until loadAccount resets it, and onDestroy clears the billing purchase listener.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.c_2;
import androidx.appcompat.app.u0_2;

import app.mapimport.PremiumPurchaseListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.e_2;
import com.google.firebase.database.f_2;

import com.google.firebase.database.ValueEventListener;

public class PremiumPurchaseActivity extends AppCompatActivity
        implements PremiumPurchaseListener
{
	private RadioGroup radioGroup = null;
    RadioButton timeLimitedRadio = null;
    RadioButton monthlyRadio = null;
    RadioButton yearlyRadio = null;

    private Button actionButton = null;

    int selectedProduct = 0;
    /**
     * updateButtons treats an empty selectedTitle as no product chosen and keeps the action button
     * disabled.
     */
    String selectedTitle = "";
    
    String tenDayPrice = "";
	String monthlyPrice = "";
	String yearlyPrice = "";

	PremiumBilling billing = null;

	private e_2 dbReference = null;
	private ValueEventListener accountListener = null;

	/**
	 * Set by the first onPurchaseSuccess so repeated success reports show one dialog; loadAccount
	 * clears it.
	 */
	private boolean purchaseDone = false;

	private ProgressDialog progressDialog = null;

	RadioGroup.OnCheckedChangeListener radioListener = new PremiumRadioListener(this);

	View.OnClickListener buttonListener = new ButtonClickListener2(this, 6);

	private DialogInterface.OnClickListener dialogListener = new DialogClickListener2(this, 6);

	/**
	 * The path is built from the current user's id, so a signed-in Firebase user is required. The
	 * reference and listener are kept in fields so that onStop can detach the same listener.
	 */
	static void loadAccount(PremiumPurchaseActivity activity)
	{
		String uid = FirebaseAuth.getInstance().e().B();
		e_2 ref = f_2.b().d("users/" + uid + "/account");
		activity.dbReference = ref;
		activity.purchaseDone = false;
		activity.accountListener = new CallbackListener(activity, 1);
		ref.b(activity.accountListener);
	}

    /**
     * Each call overwrites progressDialog, and dismissProgress closes whichever dialog the field
     * holds at that time.
     */
    static void showProgress(PremiumPurchaseActivity activity)
	{
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		activity.progressDialog.setMessage(activity.getString(R.string.please_wait));
		activity.progressDialog.show();
	}

	/**
	 * After the first call, later calls do nothing until loadAccount sets purchaseDone back to
	 * false.
	 */
	final void onPurchaseSuccess()
	{
		if (!purchaseDone)
		{
			purchaseDone = true;
			dismissProgress();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setMessage(R.string.upgrade_premium_success)
				.setPositiveButton(getString(R.string.ok), dialogListener);

			alertDialogBuilder.show();
		}
	}
	
	/**
	 * The null check and reset mean a second call, for example from onStop after a result already
	 * closed the dialog, does nothing.
	 */
	private void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
	    }
    }
    
    final void updateButtons()
    {
		// The label defaults to the select-product prompt and becomes "<action> - <title>" once a
		// product title is set.
		String buttonText = getString(R.string.upgrade_premium_select_product);
		if (!selectedTitle.equals(""))
		{
			buttonText = getString(R.string.upgrade_premium_action) + " - " + selectedTitle;
			actionButton.setEnabled(true);
		}
		else
			actionButton.setEnabled(false);
		actionButton.setText(buttonText);

		// Prices are read again on every call, with units added, for example the monthly text
		// becomes "<price>/<month unit>".
		tenDayPrice = billing.getFormattedPrice(1);
		monthlyPrice = billing.getFormattedPrice(2) + "/" + getString(R.string.unit_month);
		yearlyPrice = billing.getFormattedPrice(3) + "/" + getString(R.string.unit_year);

		// If isOwned is true for a product, its radio shows the price; otherwise it is disabled
		// with the not-available text. Nothing here enables a radio again, so once disabled it
		// stays disabled on later calls.
		if (billing.isOwned(1))
			timeLimitedRadio.setText(getString(R.string.ten_day_pass) + "\n   " + tenDayPrice);
		else
		{
			timeLimitedRadio.setEnabled(false);
			timeLimitedRadio.setText(getString(R.string.ten_day_pass) + "\n   " + getString(R.string.not_available));
		}
		if (billing.isOwned(2))
			monthlyRadio.setText(getString(R.string.monthly_payment) + "\n   " + monthlyPrice);
		else
		{
			monthlyRadio.setEnabled(false);
			monthlyRadio.setText(getString(R.string.monthly_payment) + "\n   " + getString(R.string.not_available));
		}
		
		if (billing.isOwned(3))
			yearlyRadio.setText(getString(R.string.yearly_payment) + "\n   " + yearlyPrice);
		else
		{
			yearlyRadio.setEnabled(false);
			yearlyRadio.setText(getString(R.string.yearly_payment) + "\n   " + getString(R.string.not_available));
		}
	}

	/**
	 * Codes 0 and 3 open dialogs that use dialogListener, code 1 uses a plain OK button with no
	 * listener, code 2 only closes the progress dialog, and any other code is ignored.
	 */
	public final void onPurchaseResult(int resultCode)
	{
		if (resultCode == 0)
			onPurchaseSuccess();
		else if (resultCode == 1)
		{
			dismissProgress();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setMessage(R.string.upgrade_premium_unavailable)
				.setNegativeButton(getString(R.string.ok), null);
			alertDialogBuilder.show();
		}
		else if (resultCode == 2)
		{
			dismissProgress();
		}
		else if (resultCode == 3)
		{
			dismissProgress();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setMessage(R.string.upgrade_premium_slow_purchase)
				.setNegativeButton(getString(R.string.ok), dialogListener);
			alertDialogBuilder.show();
		}
	}
	
	@Override
	protected final void onActivityResult(int  requestCode,  int  resultCode,  Intent  data)
    {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 53 rebuilds the labels and the button state.
		if (requestCode == 53)
			updateButtons();
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_purchase);
        c_2 appCompatDelegate = z();
        appCompatDelegate.a();
        ((u0_2)appCompatDelegate).l(1, 1);
        ((u0_2)appCompatDelegate).l(2, 2);
        radioGroup = (RadioGroup)findViewById(R.id.radio_premium_selection);
        timeLimitedRadio = (RadioButton)findViewById(R.id.premium_timelimited);
        monthlyRadio = (RadioButton)findViewById(R.id.premium_monthly);
        yearlyRadio = (RadioButton)findViewById(R.id.premium_yearly);
        radioGroup.setOnCheckedChangeListener(radioListener);

		actionButton = (Button) findViewById(R.id.actionbutton);
		actionButton.setOnClickListener(buttonListener);
        billing = PremiumBilling.getInstance(getApplication());

        // The prices are filled here only when billing exists and is ready; updateButtons below
        // computes the same three strings again.
        if (billing != null  &&  billing.isBillingReady())
        {
            tenDayPrice = billing.getFormattedPrice(1);
            monthlyPrice = billing.getFormattedPrice(2) + "/" + getString(R.string.unit_month);
            yearlyPrice = billing.getFormattedPrice(3) + "/" + getString(R.string.unit_year);
        }
        updateButtons();

		// Make url clickable
        TextView textView = (TextView)findViewById(R.id.privacy_link);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		if (billing != null)
			billing.clearPurchaseListener();
	}

	@Override
	public final void onStop()
	{
		super.onStop();
		dismissProgress();
        // Both fields are set only by loadAccount, so the listener is detached only if an account
        // load was started.
        if (dbReference != null  &&  accountListener != null)
            dbReference.f(accountListener);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
	}
}
