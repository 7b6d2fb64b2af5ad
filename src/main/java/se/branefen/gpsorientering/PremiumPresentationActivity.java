/*
 * Presents premium features in a swipeable ViewPager of four PremiumItem pages tied to a
 * TabLayout, with one action button labeled by the login state from PremiumStatus. onCreate reads
 * the int extra "start_image" to choose the first selected tab, builds three single-feature pages
 * and a fourth page holding six extra feature strings, and then calls refreshUpgradeButton. For a
 * logged-in user whose "premium_paid_android" preference is true, that refresh finishes the
 * activity at once. When onStateChanged receives step 2, the activity starts
 * PremiumPurchaseActivity and finishes.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.c_2;
import androidx.appcompat.app.u0_2;
import androidx.viewpager.widget.ViewPager;

import premium.PremiumStatus;

import common.PremiumItem;

import app.mapimport.AccountListener;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class PremiumPresentationActivity extends AppCompatActivity    implements AccountListener
{
	public static final int START_PAGE = 0;

	private ViewPager viewPager = null;

	private TabLayout tabLayout = null;

	private Button actionButton = null;

	View.OnClickListener actionClickListener = new ActionClickListener(this, 6);

	/**
	 * Login state 2 is the only value treated as logged in; any other state gets the guest label.
	 * A logged-in user gets the upgrade label unless the paid flag is true, in which case the
	 * screen closes instead.
	 */
	private void refreshUpgradeButton()
	{
		if (PremiumStatus.getLoginState() != 2)
		{
			actionButton.setText(R.string.upgrade_premium_guest);
		}
        else
        {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    if (prefs.getBoolean("premium_paid_android", false))
		        finish();
		    else
		    	actionButton.setText(R.string.upgrade_premium_title);
	    }
	}
	
	@Override
	public final void onStateChanged(int step)
	{
		// Since finish() runs straight after the launch, this screen does not stay to receive the
		// result of request 65.
		if (step == 2)
		{
			Intent intent = new Intent(this, PremiumPurchaseActivity.class);
			startActivityForResult(intent, 65);
			finish();
		}
	}
	
	@Override
	protected final void onActivityResult(int  requestCode,  int  resultCode,  Intent  data)
    {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 53 refreshes the button; other request codes, including 65, are
		// handled by the superclass alone.
		if (requestCode == 53)
			refreshUpgradeButton();
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_presentation);

        Intent intent = getIntent();
        Bundle bd = intent.getExtras();
        // Extras must be present, or getInt is called on null; a missing "start_image" reads as 0
        // and selects the first tab.
        int startImage = bd.getInt("start_image");

        c_2 appCompatDelegate = z();
        appCompatDelegate.a();
        ((u0_2)appCompatDelegate).l(1, 1);
        ((u0_2)appCompatDelegate).l(2, 2);

		// All six strings go into the extra list of the fourth PremiumItem rather than into pages
		// of their own.
		String[] extraItems = {getString(R.string.upgrade_premium_desc_additional), getString(R.string.voiceAssistance), getString(R.string.export_map), getString(R.string.import_course), getString(R.string.height_data_fetch), getString(R.string.strava_upload)};

		List<PremiumItem> list = new ArrayList<>();
        list.add(new PremiumItem(getString(R.string.upgrade_premium_desc_create), R.drawable.premium_create, null));
		list.add(new PremiumItem(getString(R.string.upgrade_premium_desc_track), R.drawable.premium_playback, null));
		list.add(new PremiumItem(getString(R.string.upgrade_premium_desc_livetrack), R.drawable.premium_livetrack, null));
        // Null text and drawable 0 with a non-null list set this entry apart from the three
        // single-feature pages.
        list.add(new PremiumItem(null, 0, extraItems));

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// Page order follows the list order, so tab index 0 is the create page and index 3 is the
		// extras page.
		viewPager.setAdapter(new FragmentListPagerAdapter(u(), list));

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		// startImage must be 0 to 3 because there are four tabs; getTabAt returns null outside
		// that range.
		tabLayout.getTabAt(startImage).i();
		
		actionButton = (Button)findViewById(R.id.actionbutton);
		actionButton.setOnClickListener(actionClickListener);

		// Runs last so actionButton is assigned first; it may finish the activity while onCreate
		// is still running.
		refreshUpgradeButton();

	}
}
