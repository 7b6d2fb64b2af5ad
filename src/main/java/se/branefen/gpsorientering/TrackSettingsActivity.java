/*
 * Settings screen for how a recorded track is drawn: line width, a colour-coding mode picked from
 * the off, auto, run and bike labels, and a set of info checkboxes, all backed by the default
 * SharedPreferences. For the run and bike modes it shows a ZoomImageView that is given this
 * activity, which as a MapOverlay2 supplies draw, to paint a colour scale with two markers, and
 * handleTouch, to drag them. redValue and greenValue are the shared state: loadSettings fills them
 * from preferences, draw and colorForValue read them, and handleTouch clamps them while dragging
 * and saves them on release. onCreate must create the spinners, layout and view before calling
 * loadSettings, which uses them all.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.MapOverlay2;

import java.text.DecimalFormat;

public class TrackSettingsActivity extends AppCompatActivity implements MapOverlay2 {

	private Spinner lineWidthSpinner = null;
	private Spinner colorCodingSpinner = null;
	/**
	 * Entries "1" to "20" shown by the line width spinner; loadSettings uses the stored width
	 * directly as an index into this list.
	 */
	private String lineWidthValues[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
			"13", "14", "15", "16", "17", "18", "19", "20" };
	private String colorCodingLabels[];
	/**
	 * Index into colorCodingLabels: 0 off, 1 auto, 2 run (pace), 3 bike (speed).
	 */
	int colorCoding = 0;
	int trackLineWidth = 0;
	SharedPreferences preferences = null;
	private LinearLayout touchLayout = null;
	private ZoomImageView trackView = null;
	private boolean firstDraw = true;
	/**
	 * In pace mode (2) redValue and greenValue are seconds per km, and redValue holds the lower
	 * pace, drawn with the green marker; in bike mode (3) they are km/h, with redValue the lower
	 * speed.
	 */
	private int redValue = 100;
	private int greenValue = 200;
	private int dragTarget = 0; // 1: dragging redValue, 2: dragging greenValue.

	CheckBox showInfoGeneralBox = null;
	CheckBox infoABox = null;
	CheckBox infoBBox = null;
	CheckBox infoCBox = null;
	CheckBox infoDBox = null;
	CheckBox infoEBox = null;
	CheckBox infoFBox = null;
	CheckBox infoGBox = null;
	CheckBox infoHBox = null;
	CheckBox infoIBox = null;

	AdapterView.OnItemSelectedListener lineWidthListener = new LineWidthSelectedListener(this);
	AdapterView.OnItemSelectedListener colorCodingListener = new ItemSelectedHandler(this, 3);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_settings);

		// The view is given this activity as its overlay, so the view's drawing and touches reach
		// draw and handleTouch below.
		trackView = new ZoomImageView(this, this);
		trackView.setZoomMode(1);
		trackView.hideZoomButtons();
		touchLayout = findViewById(R.id.layoutTouchView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		trackView.setLayoutParams(params);
		touchLayout.addView(trackView);
		// Small white placeholder image; draw replaces it with one sized to the view on its first
		// call.
		Bitmap bmp = Bitmap.createBitmap(100, 250,
				Bitmap.Config.RGB_565);
		bmp.eraseColor(Color.WHITE);
		trackView.setImageBitmap(bmp);

		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		trackLineWidth = preferences.getInt("track_line_width", 8);
		colorCoding = preferences.getInt("color_coding", 1);

		lineWidthSpinner = (Spinner) findViewById(R.id.line_width);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, lineWidthValues);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lineWidthSpinner.setAdapter(adapter1);
		lineWidthSpinner.setOnItemSelectedListener(lineWidthListener);

		colorCodingLabels = new String[4];
		colorCodingLabels[0] = getString(R.string.off);
		colorCodingLabels[1] = getString(R.string.auto);
		colorCodingLabels[2] = getString(R.string.run);
		colorCodingLabels[3] = getString(R.string.bike);
		colorCodingSpinner = (Spinner) findViewById(R.id.color_coding);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, colorCodingLabels);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		colorCodingSpinner.setAdapter(adapter2);
		colorCodingSpinner.setOnItemSelectedListener(colorCodingListener);

		showInfoGeneralBox = (CheckBox) findViewById(R.id.show_info_general);
		infoABox = (CheckBox) findViewById(R.id.info_A);
		infoBBox = (CheckBox) findViewById(R.id.info_B);
		infoCBox = (CheckBox) findViewById(R.id.info_C);
		infoDBox = (CheckBox) findViewById(R.id.info_D);
		infoEBox = (CheckBox) findViewById(R.id.info_E);
		infoFBox = (CheckBox) findViewById(R.id.info_F);
		infoGBox = (CheckBox) findViewById(R.id.info_G);
		infoHBox = (CheckBox) findViewById(R.id.info_H);
		infoIBox = (CheckBox) findViewById(R.id.info_I);

		// Get state of checkboxes from settings.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		showInfoGeneralBox.setChecked(settings.getBoolean("show_info_general", true));

		infoABox.setChecked(settings.getBoolean("info_A", true));
		infoBBox.setChecked(settings.getBoolean("info_B", false));
		infoCBox.setChecked(settings.getBoolean("info_C", true));
		infoDBox.setChecked(settings.getBoolean("info_D", true));
		infoEBox.setChecked(settings.getBoolean("info_E", true));
		infoFBox.setChecked(settings.getBoolean("info_F", true));
		infoGBox.setChecked(settings.getBoolean("info_G", false));
		infoHBox.setChecked(settings.getBoolean("info_H", false));
		infoIBox.setChecked(settings.getBoolean("info_I", false));

		showInfoGeneralBox.setOnClickListener(new SettingsCheckListener(this, 0));
		infoABox.setOnClickListener(new ActionClickListener2(this, 8));
		infoBBox.setOnClickListener(new ActivityClickListener2(this, 11));
		infoCBox.setOnClickListener(new ActionClickListener(this, 11));
		infoDBox.setOnClickListener(new ClickHandler(this, 11));
		infoEBox.setOnClickListener(new InfoToggleListener(this, 1));
		infoFBox.setOnClickListener(new ActivityClickListener(this, 15));
		infoGBox.setOnClickListener(new ButtonClickListener2(this, 9));
		infoHBox.setOnClickListener(new SettingsCheckListener(this, 1));
		infoIBox.setOnClickListener(new InfoToggleListener(this, 0));

		// Runs last because it sets the spinner selections, the slider visibility and the marker
		// values from preferences.
		loadSettings();
	}

	private String formatTime(int seconds) {
		DecimalFormat nf = new DecimalFormat("00");
		// Minutes and zero-padded seconds, e.g. 365 gives "6:05".
		return String.valueOf(seconds / 60) + ":" + nf.format(seconds %60);
	}

	/**
	 * Maps a speed in km/h to one of the 21 table entries, using the current markers as the range
	 * ends; callers pass speed even in pace mode.
	 */
	private int colorForValue(float value) {
		int pColorArray[] = {0xff00ff00, 0xff4cff00, 0xff66ff00, 0xff7fff00, 0xff98ff00, 0xffb1ff00, 0xffcbff00, 0xffeaff00, 0xffffff00, 0xffffff00, 0xffffea00, 0xffffea00, 0xffffcb00, 0xffffcb00, 0xffffb100, 0xffff9800, 0xffff7f00, 0xffff6600, 0xffff4c00, 0xffff3300, 0xffff0000};

		if (colorCoding == 0)
			return Color.BLUE;

		float slowest = redValue;
		float fastest = greenValue;
		if (colorCoding == 2) {
			// Pace in s/km
			fastest = 3600.0f/redValue;
			slowest = 3600.0f/greenValue;
		}
		value = Math.max(slowest, Math.min(value, fastest)); // Clamp to sane interval.

		// Green at the fastest value, red at the slowest.
		return pColorArray[20 - (int) ((value - slowest) * 20.0f / (fastest - slowest))];
	}

	final void loadSettings() {
		trackLineWidth = preferences.getInt("track_line_width", 8);
		lineWidthSpinner.setSelection(trackLineWidth);
		colorCoding = preferences.getInt("color_coding", 1);
		colorCodingSpinner.setSelection(colorCoding);

		// Off and auto hide the slider; run and bike show it and load their own marker pair,
		// parsed from strings.
		switch (colorCoding) {
			case 0: // Off.
				touchLayout.setVisibility(View.GONE);
				break;
			case 1:
				touchLayout.setVisibility(View.GONE);
				break;
			case 2:
				touchLayout.setVisibility(View.VISIBLE);
				// The pace keys are read crosswise, and handleTouch writes them back the same way,
				// so each key keeps its marker across sessions.
				redValue = Integer.parseInt(preferences.getString("green_value_pace_sec", "360"));
				greenValue = Integer.parseInt(preferences.getString("red_value_pace_sec", "600"));
				break;
			case 3:
				touchLayout.setVisibility(View.VISIBLE);
				redValue = Integer.parseInt(preferences.getString("red_value_speed", "10"));
				greenValue = Integer.parseInt(preferences.getString("green_value_speed", "25"));
		}
		trackView.invalidate();
	}

	/**
	 * Pace mode spans 0 to 1080 s/km across the view width and bike mode 0 to 40 km/h; with a 1080
	 * px wide view, 360 s/km lands at x 360.
	 */
	private float valueToX(int value) {
		if (colorCoding == 2)
			return (float) value*trackView.getWidth()/1080;
		else
			return (float) value*trackView.getWidth()/40;
	}

	@Override
	public final void draw(Canvas mapCanvas) {
		int width = trackView.getWidth();
		int height = trackView.getHeight();

		// Only at the first draw is the view's real size known, so the background bitmap is
		// rebuilt to match it.
		if (firstDraw) {
			firstDraw = false;
			Bitmap bg = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bg.eraseColor(0xffffffff);
			trackView.setImageBitmap(bg);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		switch (colorCoding) {
			case 2:
				paint.setAntiAlias(true);
				paint.setStrokeWidth(trackView.scaleSize(12));
				paint.setStyle(Paint.Style.FILL);
				float lastX = valueToX(120);
				float y = trackView.scaleSize(100);
				// The scale is built from short segments 5 s/km apart, each coloured by its speed
				// 3600/pace, so it runs from green at low pace to red at high pace.
				for (int pace = 180; pace < 960; pace += 5) {
					float currentX = valueToX(pace);
					paint.setColor(colorForValue(3600.0f/pace));
					mapCanvas.drawLine(currentX, y, lastX, y, paint);
					lastX = currentX;
				}
				// Draw markers.
				float textSize = trackView.scaleSize(30);
				paint.setTextSize(textSize);
				// Each marker is a translucent halo of radius R2 around a solid dot of radius R1;
				// R2 is also the touch radius used in handleTouch.
				int R1 = trackView.scaleSize(18);
				int R2 = trackView.scaleSize(48);
				float x = valueToX(redValue);
				paint.setColor(0x6000ff00);
				mapCanvas.drawCircle(x, y, R2, paint);
				paint.setColor(0xff00ff00);
				mapCanvas.drawCircle(x, y, R1, paint);
				paint.setColor(0xff000000);
				// Labels sit on the text baseline at the top of the view, shifted left of the
				// marker.
				mapCanvas.drawText(formatTime(redValue), x - textSize*1.5f, textSize, paint);

				x = valueToX(greenValue);
				paint.setColor(0x60ff0000);
				mapCanvas.drawCircle(x, y, R2, paint);
				paint.setColor(0xffff0000);
				mapCanvas.drawCircle(x, y, R1, paint);
				paint.setColor(0xff000000);
				mapCanvas.drawText(formatTime(greenValue) +" min/km", x - textSize*1.5f, textSize, paint);
				break;
			case 3: // Bike
				paint.setAntiAlias(true);
				paint.setStrokeWidth(12);
				paint.setStyle(Paint.Style.FILL);
				lastX = valueToX(2);
				y = trackView.scaleSize(100);
				// Speed scale segments run from 2 to 37 km/h in 1 km/h steps, each coloured by its
				// own speed.
				for (int speed = 4; speed < 38; speed += 1) {
					float currentX = valueToX(speed);
					paint.setColor(colorForValue(speed));
					mapCanvas.drawLine(currentX, y, lastX, y, paint);
					lastX = currentX;
				}
				// Draw markers.
				textSize = trackView.scaleSize(30);
				paint.setTextSize(textSize);
				R1 = trackView.scaleSize(18);
				R2 = trackView.scaleSize(48);
				x = valueToX(redValue);
				paint.setColor(0x60ff0000);
				mapCanvas.drawCircle(x, y, R2, paint);
				paint.setColor(0xffff0000);
				mapCanvas.drawCircle(x, y, R1, paint);
				paint.setColor(0xff000000);
				mapCanvas.drawText(Integer.toString(redValue) + " km/h", x - 2*textSize, textSize, paint);

				x = valueToX(greenValue);
				paint.setColor(0x6000ff00);
				mapCanvas.drawCircle(x, y, R2, paint);
				paint.setColor(0xff00ff00);
				mapCanvas.drawCircle(x, y, R1, paint);
				paint.setColor(0xff000000);
				mapCanvas.drawText(Integer.toString(greenValue) + " km/h", x - textSize, textSize, paint);
		}
	}

	@Override
	public final boolean handleTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		boolean res = false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Check X/Y to mark red or green value as active.
				y = trackView.scaleSize(100);
				if (Math.abs(x - valueToX(redValue)) < trackView.scaleSize(48) && Math.abs(event.getY() - y) < trackView.scaleSize(48))
					dragTarget = 1;
				// Checked after the red marker, so when both halos cover the touch point the
				// green-value marker is picked.
				if (Math.abs(x - valueToX(greenValue)) < trackView.scaleSize(48) && Math.abs(event.getY() - y) < trackView.scaleSize(48))
					dragTarget = 2;
				if (dragTarget != 0) res = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragTarget == 0) return false;
				int val;
				if (colorCoding == 2) {
					// Pace settings. Convert pixels to time in seconds.
					val = (int) (60*x*18/trackView.getWidth())/10*10;
					
				}
				else {
					// Speed settings. Convert pixels to speed in km/h.
					val = (int)(x*40/trackView.getWidth());
				}

				if (colorCoding == 2) {
					if (dragTarget == 1) {
						redValue = val;
						// Keeps at least 120 s/km between markers and redValue at 180 or more; the
						// lower bound is applied last, so it wins over the gap. E.g. with
						// greenValue 600 a drag to 500 is set to 480.
						if (greenValue - redValue < 120)
							redValue = greenValue - 120;
						if (redValue < 180)
							redValue = 180;
					}
					if (dragTarget == 2) {
						greenValue = val;
						if (greenValue - redValue < 120)
						greenValue = redValue + 120;
						if (greenValue > 900)
							greenValue = 900;
					}
				}
				if (colorCoding == 3) {
					if (dragTarget == 1) {
						redValue = val;
						// Bike markers keep at least 5 km/h apart, with redValue at least 4 and
						// greenValue at most 35.
						if (greenValue - redValue < 5)
							redValue = greenValue - 5;
						if (redValue < 4)
							redValue = 4;
					}
					if (dragTarget == 2) {
						greenValue = val;
						if (greenValue - redValue < 5)
							greenValue = redValue + 5;
						if (greenValue > 35)
							greenValue = 35;
					}
				}
				res = true;
				break;
			case MotionEvent.ACTION_UP:
				// Values are stored only on release, with commit, which writes synchronously; the
				// pace pair uses the same crossed keys that loadSettings reads.
				if (dragTarget == 1) {
					if (colorCoding == 2) {
						Editor editor = preferences.edit();
						editor.putString("green_value_pace_sec", Integer.toString(redValue));
						editor.commit();
					}
					if (colorCoding == 3) {
						Editor editor = preferences.edit();
						editor.putString("red_value_speed",
								Integer.toString(redValue));
						editor.commit();
					}
					res = true;
				}
				if (dragTarget == 2) {
					if (colorCoding == 2) {
						Editor editor = preferences.edit();
						editor.putString("red_value_pace_sec", Integer.toString(greenValue));
						editor.commit();
					}
					if (colorCoding == 3) {
						Editor editor = preferences.edit();
						editor.putString("green_value_speed", Integer.toString(greenValue));
						editor.commit();
					}
					res = true;
				}
				// Any release ends the drag, so further move events are ignored until a new touch
				// hits a marker.
				dragTarget = 0;
		}

		return res;
	}
}
