/*
 * Shows a step-by-step guide for fetching a map from one of four online sources. onCreate binds
 * six step texts, a source link, a preview image, two radio groups and three buttons, then
 * attaches listener objects built from this activity. It then starts a background task on a
 * location lookup URL. Each static show helper rewrites the link, image, step texts, mapUrl and
 * sourceName for one source, so whichever helper ran last decides what the wizard shows. When the
 * child started with request code 14 returns, the wizard closes and passes on a 219 result.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MapWizardActivity extends AppCompatActivity {
	public static final int NO_RESULT = 0;
	private TextView step1Text, step2Text, step3Text, step4Text, step5Text, step6Text, mapSourceLink;
	private ImageView mapImage;
	/**
	 * mapUrl stays null and sourceName stays empty until one of the show helpers runs.
	 */
	String mapUrl, sourceName = "", unusedText = "";
	RadioGroup countryGroup, swedenGroup;
	Button countryButton, sourceButton;

	@Override
	public final void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		setContentView(R.layout.map_wizard);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		// setDisplayOptions(options, mask) changes only the bits in the mask, so these two calls
		// each set one flag and leave the other untouched.
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);

		step1Text = findViewById(R.id.step1);
		step2Text = findViewById(R.id.step2);
		step3Text = findViewById(R.id.step3);
		step4Text = findViewById(R.id.step4);
		step5Text = findViewById(R.id.step5);
		step6Text = findViewById(R.id.step6);

		final TextView webLink = findViewById(R.id.webLink);
		webLink.setMovementMethod(LinkMovementMethod.getInstance());

		/*Er egen länk till karthemsidan */
		mapSourceLink = findViewById(R.id.map_source_weblink);
		// The show helpers later replace this text with an HTML anchor, and a LinkMovementMethod
		// is what makes such an anchor respond to taps.
		mapSourceLink.setMovementMethod(LinkMovementMethod.getInstance());

		mapImage = findViewById(R.id.map_image);
		// The listener fields are instance initializers that run during construction, so they
		// already exist when onCreate attaches them here.
		mapImage.setOnClickListener(mapImageClickListener);

		/* Spara undan valet av land */
		countryGroup = findViewById(R.id.radio_country_selection);

		/* Spara undan valet av delkarta i Sverige */
		swedenGroup = findViewById(R.id.radio_sweden);

		/* Användaren tryckte på knappen för val av land/delkarta
		 */
		countryButton = findViewById(R.id.country);
		countryButton.setOnClickListener(countryClickListener);

		/* Användaren tryckte på knappen för val av kartkälla */
		sourceButton = findViewById(R.id.source);
		sourceButton.setOnClickListener(sourceClickListener);

		/* Användaren tryckte på knappen för Importera karta.
		 */
		Button import_map = findViewById(R.id.import_map);
		import_map.setOnClickListener(importClickListener);

		// Started only after every view field is bound, because the show helpers dereference those
		// fields through the activity.
		new ProgressTask(this).execute("http://ip-api.com/json");
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a return from request code 14 closes the wizard; results for any other code leave
		// it open.
		if (requestCode == 14) {
			// A 219 result is forwarded to this activity's caller before finishing; any other
			// result finishes without calling setResult, so the caller gets the default cancelled
			// result.
			if (resultCode == 219) {
				setResult(219);
			}

			/* Klart, stäng fönstret */
			finish();
		}
	}

	/* Användaren tryckte på bilden */
	View.OnClickListener mapImageClickListener = new ButtonClickListener(this, 6);

	/* Användaren tryckte på knappen för val av land.
	 */
	View.OnClickListener countryClickListener = new ActivityClickListener2(this, 5);

	/* Användaren tryckte på knappen för att välja kartkälla
	 */
	View.OnClickListener sourceClickListener = new ActionClickListener(this, 4);

	/* Användaren tryckte på knappen för att importera kartan
	 */
	View.OnClickListener importClickListener = new ClickHandler(this, 8);

	/**
	 * Needs onCreate to have run first, since every view field is dereferenced. It writes exactly
	 * the same fields as the other three helpers, so switching source fully replaces the previous
	 * one.
	 */
	static void showMapantEs(MapWizardActivity activity) {
		activity.mapSourceLink.setText(Html.fromHtml("<a href=\"https://mapant.es\">mapant.es</a>"));
		activity.mapSourceLink.setMovementMethod(LinkMovementMethod.getInstance());
		activity.mapImage.setImageResource(R.drawable.mapant_es);
		activity.mapUrl = "https://mapant.es";
		activity.step1Text.setText(R.string.map_wizard_es_step1);
		activity.step2Text.setText(R.string.map_wizard_es_step2);
		activity.step3Text.setText(R.string.map_wizard_es_step3);
		activity.step4Text.setText(R.string.map_wizard_es_step4);
		activity.step5Text.setText(R.string.map_wizard_es_step5);
		activity.step6Text.setText(R.string.map_wizard_es_step6);
		activity.sourceName = "Mapant.es";
	}

	/**
	 * Same steps as showMapantEs, but this source's link and mapUrl use plain http.
	 */
	static void showMapantFi(MapWizardActivity activity) {
		activity.mapSourceLink.setText(Html.fromHtml("<a href=\"http://mapant.fi\">mapant.fi</a>"));
		activity.mapSourceLink.setMovementMethod(LinkMovementMethod.getInstance());
		activity.mapImage.setImageResource(R.drawable.mapant_fi);
		activity.mapUrl = "http://mapant.fi";
		activity.step1Text.setText(R.string.map_wizard_fi_step1);
		activity.step2Text.setText(R.string.map_wizard_fi_step2);
		activity.step3Text.setText(R.string.map_wizard_fi_step3);
		activity.step4Text.setText(R.string.map_wizard_fi_step4);
		activity.step5Text.setText(R.string.map_wizard_fi_step5);
		activity.step6Text.setText(R.string.map_wizard_fi_step6);
		activity.sourceName = "Mapant.fi";
	}

	static void showMapantFr(MapWizardActivity activity) {
		activity.mapSourceLink.setText(Html.fromHtml("<a href=\"https://mapant.fr\">mapant.fr</a>"));
		activity.mapSourceLink.setMovementMethod(LinkMovementMethod.getInstance());
		activity.mapImage.setImageResource(R.drawable.mapant_fr);
		activity.mapUrl = "https://mapant.fr";
		activity.step1Text.setText(R.string.map_wizard_fr_step1);
		activity.step2Text.setText(R.string.map_wizard_fr_step2);
		activity.step3Text.setText(R.string.map_wizard_fr_step3);
		activity.step4Text.setText(R.string.map_wizard_fr_step4);
		activity.step5Text.setText(R.string.map_wizard_fr_step5);
		activity.step6Text.setText(R.string.map_wizard_fr_step6);
		activity.sourceName = "Mapant.fr";
	}

	/* Visar instruktioner för Gokartor.
	 */
	static void showGokartorSe(MapWizardActivity activity) {
		// The visible link, mapUrl and sourceName are set together, so they always name the same
		// source after this call.
		activity.mapSourceLink.setText(Html.fromHtml("<a href=\"https://kartor.gokartor.se\">kartor.gokartor.se</a>"));
		activity.mapSourceLink.setMovementMethod(LinkMovementMethod.getInstance());
		activity.mapImage.setImageResource(R.drawable.mapant_se);
		activity.mapUrl = "https://kartor.gokartor.se";
		activity.step1Text.setText(R.string.map_wizard_se_step1);
		activity.step2Text.setText(R.string.map_wizard_se_step2);
		activity.step3Text.setText(R.string.map_wizard_se_step3);
		activity.step4Text.setText(R.string.map_wizard_se_step4);
		activity.step5Text.setText(R.string.map_wizard_se_step5);
		activity.step6Text.setText(R.string.map_wizard_se_step6);
		activity.sourceName = "Gokartor.se";
	}
}
