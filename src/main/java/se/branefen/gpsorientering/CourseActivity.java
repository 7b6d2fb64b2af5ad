/*
 * Shows one orienteering course read from its course file: the map with the controls drawn on top,
 * an elevation profile, a table of legs, and rules such as race type, opening times and penalties.
 * onCreate loads the course, finds its map calibration and decodes the map bitmap, wires the
 * layout and listeners, then calls refreshCourseView, which refills every label and visibility
 * from the Course object. The two zoom views call back into draw and handleTouch. The options
 * menu, touch handling and startRaceIfPermitted launch editing, download, export, deletion, live
 * tracking and race activities, whose results return through onActivityResult; that method rereads
 * the course and map and refreshes the view. Uploads run through CourseUploader and report in
 * onUploadFinished, which can start a map upload after the course upload.
 */
package se.branefen.gpsorientering;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.mapimport.Checkpoint;
import app.mapimport.GpxFileFilter;
import app.mapimport.MapActionListener;
import app.mapimport.MapFileName;
import app.mapimport.MapOverlay2;
import app.mapimport.NetworkUtils;
import app.mapimport.Overlay;
import app.mapimport.PathUtil;
import app.mapimport.PointPair;

import render.MapRenderer;
import qrcode.QrEncodeException;
import premium.PremiumStatus;
import com.google.firebase.database.ValueEventListener;
import util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

/**
 * Passed as the listener argument to both ZoomImageView instances, to CourseUploader.start and to
 * ResultCache, so these objects hold a reference back to the activity.
 */
public class CourseActivity extends AppCompatActivity implements MapOverlay2, Overlay, MapActionListener {
	/**
	 * Replaced by a new instance read from file whenever an editor returns 219; any
	 * pointed-control directions that draw cached into its controls are lost then and computed
	 * again.
	 */
	Course course;
	String courseId;
	ZoomImageView heightProfileView = null;
	ZoomImageView mapView = null;
	ListView courseTableList = null;
	/**
	 * 1 shows the map view and 3 the height profile; draw and handleTouch branch on it, and
	 * refreshCourseView fits the course into view only in mode 1. onCreate sets 1.
	 */
	int viewMode = 0;
	private TextView courseType = null;
	private TextView courseTypeDescription = null;
	private TextView lengthNbCheckpoints = null;
	private TextView shareInfo = null;
	private TextView timeLimit = null;
	private TextView penaltyLateFinish = null;
	private TextView penaltyManualPunch = null;
	private TextView reqNbCpTitle = null;
	private TextView requiredNbCp = null;
	private TextView courseOpenStatus = null;
	private TextView allowOlSupport = null;
	private TextView allowPause = null;
	private TextView mazeInfo = null;
	private TableRow openingsEventOpenRow = null;
	private TableRow openingsEventCloseRow = null;
	private TableRow dailyOpeningsRow = null;
	private TextView startOpen = null;
	private TextView startClose = null;
	private TextView openingHours = null;
	TextView mapInfo = null;
	TextView heightProfileInfo = null;
	private ImageView editPropertiesButton = null;
	private ImageView editPropertiesAfterPublishButton = null;
	private Button selectMapButton = null;
	private Button selectHeightProfileButton = null;
	private Button selectCheckpointsButton = null;
	private Button runButton = null;
	private Button courseResultListButton = null;
	private TableRow rogainingRow1 = null;
	TableRow rogainingRow2 = null;
	private TableRow rogainingRow3 = null;
	private TableRow rogainingRow4 = null;
	private TableRow scatterRow1 = null;
	/**
	 * resetFlag and menuTextA are reset each time the share-code dialog opens, before its
	 * multi-choice handler runs.
	 */
	boolean resetFlag = true;
	String menuTextA = "";
	private String openDate = "";
	private String closeDate = "";
	private String openingHoursFrom = "";
	private String openingHoursTo = "";
	/**
	 * Read only when a 32, 35 or 37 request returns 219, to open the publish dialog, and cleared
	 * after every activity result whatever its request code.
	 */
	boolean liveTrackingFlag = false;
	/**
	 * Holds either the decoded map file or, when none was decoded, a view-sized bitmap that draw
	 * renders when it finds this null; onDestroy recycles it.
	 */
	private Bitmap mapBitmap = null;
	/**
	 * Set when the course has no map or its map file could not be decoded; blocks export in the
	 * options menu.
	 */
	private boolean noMapFlag = false;
	private boolean mapFileExists = false;
	/**
	 * Holds the map's georeference and the pixel size picked by loadMapBitmap; toPixel and
	 * toMapDistance on it convert course positions for drawing and zooming.
	 */
	MapCalibration calibration = null;
	/**
	 * Holds course.getMap(), not getMapId(); onActivityResult compares it with the reread course
	 * to decide whether the map must be decoded again.
	 */
	String mapId = "";
	/**
	 * True only for a downloaded course flagged hide-until-start-opens whose cached runs were all
	 * found and checked in SharingStore; it suppresses map symbols, selection buttons, most menu
	 * groups and touch actions.
	 */
	private boolean hasRaces = false;
	/**
	 * Makes onPrepareOptionsMenu show menu group 7 (download map) when the course also names a
	 * map.
	 */
	private boolean canPublishMap = false;
	String userName = "";
	/**
	 * Sum of the sequence values of all controls except the finish, computed in refreshCourseView
	 * and added to the length text when above zero.
	 */
	int totalPenaltyPunches = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * When true, onUploadFinished follows a successful course upload with a map upload and clears
	 * the flag.
	 */
	boolean uploadingMapPending = false;
	/**
	 * Row maps for the leg table: one header row with localized column titles, then one row for
	 * each control except StartPoint; rebuilt on each refreshCourseView.
	 */
	private ArrayList tableRows = new ArrayList();
	/**
	 * Course metres per unzoomed profile pixel, set so the whole course length spans the profile
	 * view width; e.g. 3000 m over 1000 px gives 3.
	 */
	private float metersPerPixel = 1.0F;
	/**
	 * Placeholders until the first profile draw replaces them with rounded course elevations;
	 * profileStepM is the grid spacing in metres.
	 */
	private double profileMinM = 10000.0D;
	private double profileMaxM = -100.0D;
	private int profileStepM = 10;
	/**
	 * Makes the next profile draw recompute bounds, grid step, climb text and the backing bitmap;
	 * set again after a course edit.
	 */
	private boolean profileNeedsInit = true;
	/**
	 * Limits the background-location explanation to once per activity instance; after that
	 * startRaceIfPermitted proceeds without background access.
	 */
	private boolean shownBackgroundDialog = false;
	/**
	 * Keeps the openmap extra from opening the editor more than once.
	 */
	private boolean openMapExtraHandled = false;
	/**
	 * True when SharingStore reports the course as shared; together with the course's own flag and
	 * premium status it chooses live tracking over the editor when the map is touched.
	 */
	private boolean liveTrackingAvailable = false;
	/**
	 * When true, draw adds the live tracking badge and, until dismissed, its text bubble over the
	 * map.
	 */
	boolean showLiveHint = false;
	/**
	 * The icon bitmap, its width and its top-left position are computed on the first badge draw
	 * and reused; the position sits 25 px in from the top right of the map view.
	 */
	private Bitmap liveIconBitmap = null;
	private int liveIconWidth = 0;
	private PointF liveIconPosition = null;
	/**
	 * Kept so onDestroy can detach it from the same database path it was added to.
	 */
	private ValueEventListener liveTrackListener = null;
	/**
	 * Each handler is created once per activity and shared by every dialog or button that uses it;
	 * several classes are reused with a different int argument for different actions, such as
	 * CourseDialogClickListener with 0 for login and 1 for skipping background access.
	 */
	View.OnClickListener editPropertiesListener = new ButtonClickListener2(this, 1);
	View.OnClickListener runListener = new ClickDispatcher(this, 0);
	View.OnClickListener courseResultListener = new ActionClickListener2(this, 1);
	View.OnClickListener selectMapListener = new ActivityClickListener2(this, 1);
	View.OnClickListener selectHeightProfileListener = new ActionClickListener(this, 1);
	View.OnClickListener selectCheckpointsListener = new ActivityClickListener(this, 2);
	DialogInterface.OnClickListener loginListener = new CourseDialogClickListener(this, 0);
	private DialogInterface.OnClickListener noHeightDataListener = new DialogClickListener2(this, 1);
	private DialogInterface.OnClickListener yesHeightDataListener = new CourseHeightDialogListener(this, 0);
	private DialogInterface.OnClickListener deleteConfirmListener = new CourseDeleteClickListener(this, 0);
	private DialogInterface.OnClickListener shareOkListener = new DialogClickListener(this, 1);
	private DialogInterface.OnClickListener permissionOkListener = new ActivityDialogClickListener(this, 1);
	private DialogInterface.OnClickListener permissionRequestListener = new LocationPermissionClickListener(this);
	private DialogInterface.OnClickListener backgroundPermissionListener = new DismissListener(this, 0);
	private DialogInterface.OnClickListener skipBackgroundListener = new CourseDialogClickListener(this, 1);
	private DialogInterface.OnClickListener publishOnlyListener = new CourseHeightDialogListener(this, 1);
	private DialogInterface.OnClickListener publishWithMapListener = new CourseDeleteClickListener(this, 1);
	private DialogInterface.OnCancelListener progressCancelListener = new CourseCancelListener(this);
	public static final int ZERO_CONSTANT = 0;

	// Save QR code bitmap to internal storage so it can be shared
	static File saveQrCodeFile(CourseActivity activity, Bitmap bitmap) {
		// The image always goes to the same name under the gpsorienteering folder, so each call
		// overwrites the last QR image.
		File filesDir = activity.getFilesDir();
		File gpsoDir = new File(PathUtil.joinPath(filesDir, "/gpsorienteering"));
		File qrCodeFile = new File(gpsoDir, "qrcode.png");

		try {
			// createNewFile does nothing when the file already exists; the stream below truncates
			// it anyway.
			qrCodeFile.createNewFile();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 is ignored and the image is not degraded.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(qrCodeFile);
			// The finally block closes the stream even when write or flush throws.
			try {
	        fos.write(bitmapdata);
	        fos.flush(); 
			}
			finally {
	        fos.close(); 
			}
		} 
		catch (IOException e) { 
			// An I/O error is only logged, and the same File is returned either way.
			e.printStackTrace(); 
		}

		return qrCodeFile;
	}

	// Upload course using uploader class
	static void uploadCourse(CourseActivity activity) {
		// The spinner is shown only while the activity is not finishing; the upload below starts
		// in both cases.
		if (activity.isFinishing()==false) {
			activity.progressDialog = new ProgressDialog(activity);
			activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			activity.progressDialog.setMessage(activity.getString(R.string.uploading_course));
			// Cancelling the spinner calls progressCancelListener.
			activity.progressDialog.setOnCancelListener(activity.progressCancelListener);
			activity.progressDialog.show();
		}

		// Upload course
		String s = activity.course.getRteName();
		CourseUploader courseUploader = new CourseUploader();
		// Item type 8 with the course id is the same pairing the server-delete request uses for a
		// course; onUploadFinished later gets the outcome and may start the map upload with type
		// 4.
		courseUploader.start(activity, activity, false, 8, s, activity.course.getCourseId(), "");
	}

	// Start race if the location permissions allow it
	static void startRaceIfPermitted(CourseActivity activity) {
		// Check GPS permissions
		Objects.requireNonNull(activity);
		// When background location is granted, every dialog below is skipped and the race starts
		// directly.
		int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				// From API 30 the explanation dialog uses permissionOkListener, below that
				// permissionRequestListener; in both cases this call returns without starting the
				// race.
				if (Build.VERSION.SDK_INT >= 30) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.access_to_gps);
                    builder.setMessage(R.string.access_to_gps_explanation);
                    builder.setPositiveButton(R.string.ok, activity.permissionOkListener);
                    builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
                    builder.show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.access_to_gps);
                builder.setMessage(R.string.access_to_gps_explanation);
                builder.setPositiveButton(R.string.ok, activity.permissionRequestListener);
                builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
                builder.show();
                return;
			}
			// Fine location granted but not background: on API 29 and above the background
			// explanation is shown once per activity instance, with Skip going to
			// skipBackgroundListener. On older APIs, or once the dialog has been shown, the race
			// starts with fine location only.
			if (!activity.shownBackgroundDialog) {
				if (Build.VERSION.SDK_INT >= 29) {
                    activity.shownBackgroundDialog = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.access_to_gps_background);
                    builder.setMessage(activity.getString(R.string.access_to_gps_explanation) + "\n\n" + activity.getString(R.string.access_to_gps_background_explanation));
                    builder.setPositiveButton(R.string.ok, activity.backgroundPermissionListener);
                    builder.setNegativeButton(R.string.skip, activity.skipBackgroundListener);
                    builder.show();
                    return;
                }
            }
		}

		// Record whether portrait or landscape mode and start race
		int i = activity.getResources().getConfiguration().orientation;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = preferences.edit();
		if (i == Configuration.ORIENTATION_PORTRAIT) {
			edit.putBoolean("prefer_portrait_orientation", true);
		}
		else {
			edit.putBoolean("prefer_portrait_orientation", false);
		}

		// Start race activity
		edit.commit();
		Intent intent = new Intent(activity, RaceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("courseid", activity.courseId);
		intent.putExtras(bundle);
		// Started under request 4, and this activity finishes right after, leaving the race screen
		// in its place.
		activity.startActivityForResult(intent, 4);
		activity.finish();
	}

	// Start map download using sub-activity
	private void openMapDownload() {
		// Login states 1 and 2 both allow the download here, while publishing in
		// onOptionsItemSelected requires exactly 2.
		int i = PremiumStatus.getLoginState();
		if (i==2 || i==1) {
			Intent intent = new Intent(this, FileDownloadActivity.class);
			Bundle bundle = new Bundle();
			// Item type 4 with the course's map id asks FileDownloadActivity for the map; a 219
			// result under request 48 makes onActivityResult load it.
			bundle.putInt("itemtype", 4);
			bundle.putString("mapid", this.course.getMapId());
			intent.putExtras(bundle);
			startActivityForResult(intent, 48);
		}
		else {
			// Show message saying that user needs to be logged in and stay logged in
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.user_not_logged_in);
		    builder.setMessage(R.string.user_need_to_be_logged_in);
		    builder.setPositiveButton(R.string.login, this.loginListener);
            builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
            builder.show();
		}
	}

	// Draw pointed control symbol: a bar across the direction with a tick at each end
	private void drawCheckpointSymbol(Canvas canvas, float x, float y, float diameter, double scale, boolean flag, Paint paint) {
		// scale is the symbol's direction: the bar ends lie diameter away at scale+90 and
		// scale−90, and a tick of length diameter/3 runs through each end from backAngle to scale,
		// so each tick crosses the bar at its centre.
		double leftAngle = scale + 90.0D;
		float leftX = TextUtil.moveX(x, leftAngle, diameter);
		float leftY = TextUtil.moveY(y, leftAngle, diameter);
		double rightAngle = scale - 90.0D;
		float rightX = TextUtil.moveX(x, rightAngle, diameter);
		float rightY = TextUtil.moveY(y, rightAngle, diameter);
		float tickLength = diameter / 3.0F;
		double backAngle = scale - 180.0D;
		float leftBackX = TextUtil.moveX(leftX, backAngle, tickLength);
		float leftBackY = TextUtil.moveY(leftY, backAngle, tickLength);
		float leftFrontX = TextUtil.moveX(leftX, scale, tickLength);
		float leftFrontY = TextUtil.moveY(leftY, scale, tickLength);
		float rightBackX = TextUtil.moveX(rightX, backAngle, tickLength);
		float rightBackY = TextUtil.moveY(rightY, backAngle, tickLength);
		float rightFrontX = TextUtil.moveX(rightX, scale, tickLength);
		float rightFrontY = TextUtil.moveY(rightY, scale, tickLength);
		// flag marks the finish: the single bar becomes two parallel bars offset diameter/10
		// forward and back, and the end ticks are drawn in both cases.
		if (flag) {
			// Double bar for the finish
			float gap = diameter / 10.0F;
			canvas.drawLine(TextUtil.moveX(leftX, scale, gap), TextUtil.moveY(leftY, scale, gap), TextUtil.moveX(rightX, scale, gap), TextUtil.moveY(rightY, scale, gap), paint);
			canvas.drawLine(TextUtil.moveX(leftX, backAngle, gap), TextUtil.moveY(leftY, backAngle, gap), TextUtil.moveX(rightX, backAngle, gap), TextUtil.moveY(rightY, backAngle, gap), paint);
		} else {
			canvas.drawLine(leftX, leftY, rightX, rightY, paint);
		}

		canvas.drawLine(leftBackX, leftBackY, leftFrontX, leftFrontY, paint);
		canvas.drawLine(rightBackX, rightBackY, rightFrontX, rightFrontY, paint);
	}

	// Draw triangle control
	private void drawTriangleMarker(Canvas canvas, Paint paint, boolean showCross, float x, float y, float diameter, double scale, int crossSize) {
		// Angles here are radians for Math.cos and Math.sin: the three vertices lie diameter from
		// the centre at scale, scale + 2π/3 and scale + 4π/3, so scale points at one vertex. For
		// example scale −π/2 puts that vertex straight above the centre, since screen y grows
		// downward.
		double angle2 = scale + 2.0943951023931953D;
		double angle3 = scale + 4.1887902047863905D;
		double centerX = x;
		double radius = diameter;
		float x1 = (float) (Math.cos(scale) * radius + centerX);
		double centerY = y;
		float y1 = (float) (Math.sin(scale) * radius + centerY);
		float x2 = (float) (Math.cos(angle2) * radius + centerX);
		float y2 = (float) (Math.sin(angle2) * radius + centerY);
		float x3 = (float) (Math.cos(angle3) * radius + centerX);
		float y3 = (float) (Math.sin(angle3) * radius + centerY);
		canvas.drawLine(x1, y1, x2, y2, paint);
		canvas.drawLine(x2, y2, x3, y3, paint);
		canvas.drawLine(x3, y3, x1, y1, paint);
		// The optional cross extends crossSize from the centre in each diagonal direction.
		if (showCross) {
			float f = crossSize;
			float top = y - f;
			float bottom = f + y;
			float left = x - f;
			float right = f + x;
			canvas.drawLine(left, top, right, bottom, paint);
			canvas.drawLine(left, bottom, right, top, paint);
		}
	}

	// Load a map formatted bitmap from file. Scale it down if needed
	private Bitmap loadMapBitmap(String s) {
		System.gc();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Largest allowed width or height in pixels, read as a string preference with 16000 as
		// default; a non-numeric value throws NumberFormatException here.
		int i = Integer.parseInt(preferences.getString("max_map_texture_size", Integer.toString(16000)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		Bitmap bitmap = null;
		boolean flag = false;
		// Each oversize decode or OutOfMemoryError doubles inSampleSize and retries at half the
		// width and height; e.g. a 20000×12000 map with limit 16000 fails the size test at 1 and
		// is kept at sample 2 as 10000×6000. A file that cannot be decoded returns null at once.
		while (!flag) {
			try {
				bitmap = BitmapFactory.decodeFile(s, options);
				if (bitmap == null) {
					return null;
				}
				if (bitmap.getHeight() <= i && bitmap.getWidth() <= i) {
					flag = true;
				}
				else {
					options.inSampleSize *= 2;
				}
			}
			catch (OutOfMemoryError error) {
				options.inSampleSize *= 2;
			}
		}
		// Records the chosen sample factor in calibration, so calibration must be non-null before
		// this is called; onCreate later passes getPixelSize to the map view.
		calibration.setPixelSize(options.inSampleSize);
		return bitmap;
	}

	// Update displayed information about the course / map / race 
	private void refreshCourseView() {
		// Both arrays are indexed by course.getRaceType(), so types 0 to 3 map to standard, any
		// order, rogaining and scatter.
		final String[] typeDescr = { getString(R.string.course_type_standard),
				getString(R.string.course_type_any_order),
				getString(R.string.course_type_rogaining),
				getString(R.string.course_type_scatter)};
		final String[] typeDesc = { getString(R.string.course_type_standard_desc),
				getString(R.string.course_type_any_order_desc),
				getString(R.string.course_type_rogaining_desc),
				getString(R.string.course_type_scatter_desc)};
		SharingStore sharingStore = new SharingStore(getApplicationContext());

		// Show the edit button matching the sharing state of the course
		if (sharingStore.isDownloaded(this.course.getCourseId())) {
			this.editPropertiesButton.setVisibility(View.GONE);
			this.editPropertiesAfterPublishButton.setVisibility(View.GONE);
		}
		else if (sharingStore.isShared(this.course.getCourseId())) {
			this.editPropertiesButton.setVisibility(View.GONE);
			this.editPropertiesAfterPublishButton.setVisibility(View.VISIBLE);
		}
		else {
			this.editPropertiesButton.setVisibility(View.VISIBLE);
			this.editPropertiesAfterPublishButton.setVisibility(View.GONE);
		}

		// Clear control list
		this.tableRows.clear();
		HashMap<String, String> row0 = new HashMap<String, String>();
		row0.put("chp", "");
		row0.put("value", getString(R.string.value));
		row0.put("dist", getString(R.string.leg_length));
		row0.put("totdist", getString(R.string.total_length));
		this.tableRows.add(row0);
		DecimalFormat decimalFormat = new DecimalFormat("#.######");
		// prevX and prevY start at 0,0 and then follow every control, including StartPoint, so
		// each leg is measured from the control listed before it.
		double prevX = 0.0D;
		int count = 0;
		double prevY = 0.0D;
		double totalDistance = 0.0D;

		// List control points and show in table
		Iterator<ControlMarker> controls = course.getControls().iterator();
		while (controls.hasNext()) {
			ControlMarker control = controls.next();
			if (!control.code.equals("StartPoint")) {
				double x = control.posX;
				double y = control.posY;
				float[] results = new float[2];
				// distanceBetween takes posX and posY as latitude and longitude and writes metres
				// into results[0]; lengths are truncated to whole metres for display, e.g. 152.8 m
				// shows as 152.
				Location.distanceBetween(prevX, prevY, x, y, results);
				totalDistance += results[0];
				// Add data to checkpoint
				HashMap row = new HashMap();
				// Finish rows show the localized finish text and no value; other rows show the
				// title, or title - label, and add their sequence to the running value total.
				if (!control.code.equals("FinishPoint")) {
					if (!control.label.equals("")) {
						row.put("chp", control.title + " - " + control.label);
					}
					else {
						row.put("chp", control.title);
					}
					row.put("value", Integer.toString(control.sequence));
					count += control.sequence;
				}
				else {
					row.put("chp", getString(R.string.finish));
					row.put("value", "");
				}
				row.put("dist", Integer.toString((int)results[0]));
				row.put("totdist", Integer.toString((int)totalDistance) + "  ");
				// Elevation -100000 means unknown
				if (control.offset == -100000) {
					row.put("ele", "?");
				}
				else {
					// Known elevations are shown in whole metres with an m suffix.
					row.put("ele", Integer.toString(control.offset) + "m");
				}

				this.tableRows.add(row);
			}
			prevX = control.posX;
			prevY = control.posY;
		}

		// Update total of checkpoint values
		this.totalPenaltyPunches = count;

		// Adapter to show controls in list
		SimpleAdapter simpleAdapter = null;
		// Type 2 uses the rogaining row layout with an extra value column; every other type omits
		// it.
		if (this.course.getRaceType() == 2) {
			simpleAdapter = new SimpleAdapter(this, tableRows, 
					R.layout.course_rogain_row,
					new String[] {"chp", "value", "dist", "totdist"}, 
					new int[] {R.id.CHECKPOINT, R.id.VALUE, R.id.SHORT_DIST, R.id.TOT_DIST});
			this.courseTableList.setAdapter(simpleAdapter);
		}
		else {
			simpleAdapter = new SimpleAdapter(this, tableRows, 
					R.layout.course_row,
					new String[] {"chp", "dist", "totdist"}, 
					new int[] {R.id.CHECKPOINT, R.id.SHORT_DIST, R.id.TOT_DIST});
			this.courseTableList.setAdapter(simpleAdapter);
		}

		// Rogaining and scatter rows
		switch (this.course.getRaceType()) {
		case 0:
			this.rogainingRow1.setVisibility(View.GONE);
			this.rogainingRow2.setVisibility(View.GONE);
			this.rogainingRow3.setVisibility(View.GONE);
			this.rogainingRow4.setVisibility(View.GONE);
			this.scatterRow1.setVisibility(View.GONE);
			break;
		case 1:
			this.rogainingRow1.setVisibility(View.GONE);
			this.rogainingRow2.setVisibility(View.GONE);
			this.rogainingRow3.setVisibility(View.GONE);
			this.rogainingRow4.setVisibility(View.GONE);
			this.scatterRow1.setVisibility(View.GONE);
			break;
		case 2:
			this.timeLimit.setText(Integer.toString(this.course.getRaceTimeLimit()) + " " + getString(R.string.course_time_limit_unit));
			this.penaltyLateFinish.setText(Integer.toString(this.course.getPenaltyTimeLimit()) + " " + getString(R.string.course_penalty_late_finish_unit));
			this.penaltyManualPunch.setText(Integer.toString(this.course.getPenaltyManual()) + " " + getString(R.string.course_penalty_manual_punch_unit));
			this.rogainingRow1.setVisibility(View.VISIBLE);
			this.rogainingRow2.setVisibility(View.VISIBLE);
			this.rogainingRow3.setVisibility(View.VISIBLE);
			this.rogainingRow4.setVisibility(View.VISIBLE);
			this.scatterRow1.setVisibility(View.GONE);
			break;
		case 3:
			this.reqNbCpTitle.setText(getString(R.string.required_number_cp));
			this.requiredNbCp.setText(Integer.toString(this.course.getRequiredControlCount()));
			this.rogainingRow1.setVisibility(View.GONE);
			this.rogainingRow2.setVisibility(View.GONE);
			this.rogainingRow3.setVisibility(View.GONE);
			this.rogainingRow4.setVisibility(View.GONE);
			this.scatterRow1.setVisibility(View.VISIBLE);
			break;
		}

		// Show course type and number of checkpoints
		this.courseType.setText(typeDescr[course.getRaceType()]);
		this.courseTypeDescription.setText(typeDesc[course.getRaceType()]);
		// E.g. 5 controls over 2400 m with a value total of 30 shows the count, the control-points
		// text, 2400 m, then 30 followed by the penalty unit text.
		String distStatus = Integer.toString(this.course.getInnerControlCount()) + " " + getString(R.string.control_points) + ", " + this.course.getTotalDistance() + " m";
		if (this.totalPenaltyPunches > 0) {
			distStatus = distStatus + ", " + Integer.toString(this.totalPenaltyPunches) + getString(R.string.course_penalty_manual_punch_unit);
		}
		this.lengthNbCheckpoints.setText(distStatus);

		// Show status of the course
		if (sharingStore.isShared(this.course.getCourseId())) {
			distStatus = getString(R.string.published) + " (" + this.course.getCourseId() + ")";
			this.shareInfo.setVisibility(View.VISIBLE);
			this.shareInfo.setText(distStatus);
		}
		else if (sharingStore.isDownloaded(this.course.getCourseId())){
			distStatus = getString(R.string.downloaded) + " (" + this.course.getCourseId() + ")";
			this.shareInfo.setVisibility(View.VISIBLE);
			this.shareInfo.setText(distStatus);
		}
		else{
			this.shareInfo.setVisibility(View.GONE);
		}

		// Help with map navigation
		if (this.course.isAllowShowPosition()) {
			this.allowOlSupport.setText(getText(R.string.yes));
		}
		else {
			this.allowOlSupport.setText(getText(R.string.no));
		}

		// Mark course as having maze walls
		if (this.course.hasMazeWalls() == true) {
			this.mazeInfo.setVisibility(View.VISIBLE);
		}
		else {
			this.mazeInfo.setVisibility(View.GONE);
		}

		// Pause and continue
		if (this.course.isAllowPause()) {
			this.allowPause.setText(getText(R.string.yes));
			findViewById(R.id.settingTablePauseAllowed).setVisibility(View.VISIBLE);
		}
		else {
			View view = findViewById(R.id.settingTablePauseAllowed);
			view.setVisibility(View.GONE);
		}

		// Course open and close dates
		this.openDate = this.course.getStartOpens();
		this.closeDate = this.course.getStartCloses();
		this.openingHoursFrom = this.course.getDailyOpen();
		this.openingHoursTo = this.course.getDailyClose();
		// Defaults before the status switch: open-date row hidden, close and daily rows shown; the
		// cases below only override these.
		this.openingsEventOpenRow.setVisibility(View.GONE);
		this.openingsEventCloseRow.setVisibility(View.VISIBLE);
		this.dailyOpeningsRow.setVisibility(View.VISIBLE);
		int status = this.course.getStatusAt(new Date());
		// Status 0 shows the formatted opening time and hides the close and daily rows; 1 shows
		// open and enables the run button; 2 hides the daily hours; 0, 2 and 3 all show closed and
		// disable running.
		switch (status) {
		case 0:
			long l = TextUtil.parseDateTime(this.openDate);
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(l));
			this.startOpen.setText(date);
			this.courseOpenStatus.setText(R.string.course_closed);
			this.openingsEventOpenRow.setVisibility(View.VISIBLE);
			this.openingsEventCloseRow.setVisibility(View.GONE);
			this.dailyOpeningsRow.setVisibility(View.GONE);
			this.runButton.setEnabled(false);
			break;
		case 1:
			this.courseOpenStatus.setText(R.string.course_open);
			this.runButton.setEnabled(true);
			break;
		case 2:
			this.courseOpenStatus.setText(R.string.course_closed);
			this.dailyOpeningsRow.setVisibility(View.GONE);
			this.runButton.setEnabled(false);
			break;
		case 3:
			this.courseOpenStatus.setText(R.string.course_closed);
			this.runButton.setEnabled(false);
			break;
		}

		// Display close status
		if (this.closeDate.equals("")) {
			this.openingsEventCloseRow.setVisibility(View.GONE);
		}
		else {
			long l = TextUtil.parseDateTime(this.closeDate);
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(l));
			this.startClose.setText(date);
		}
		// An empty daily start shows the all-day text; otherwise from and to are joined with a
		// dash.
		if (this.openingHoursFrom.equals("")) {
			this.openingHours.setText(R.string.opening_hours_all_day);
		}
		else {
			this.openingHours.setText(this.openingHoursFrom + " - " + this.openingHoursTo);
		}

		// Show map name and share status
		if (this.course.getMap().equals("")) {
			this.mapInfo.setText(getString(R.string.map) + ": " + getString(R.string.no_map));
		}
		else {
			String publishStatus = "";
			// The not-published note appears only when the course is shared and its map is not;
			// calibration is non-null here since onCreate and onActivityResult assign a new
			// MapCalibration before any refresh.
			if (sharingStore.isShared(this.courseId) && !sharingStore.isMapShared(this.calibration.getMapId())) {
				publishStatus = " (" + getString(R.string.published_not) + ")";
			}
			this.mapInfo.setText(getString(R.string.map) + ": " + this.course.getMap() + publishStatus);
		}

		// Set title for displayed object and zoom to show entire course if required
		setTitle(this.course.getRteName());
		// Only map mode fits the course into view; this runs on every refresh, so the view is
		// fitted again after edits and uploads.
		if (this.viewMode == 1) {
			zoomToCourse();
		}
		
		// Hidden course: remove the controls that would reveal or change it
		if (this.hasRaces == true) {
			this.selectMapButton.setVisibility(View.GONE);
			this.selectCheckpointsButton.setVisibility(View.GONE);
			this.selectHeightProfileButton.setVisibility(View.GONE);
			this.mapInfo.setVisibility(View.GONE);
			this.heightProfileInfo.setVisibility(View.GONE);
		}
		else {
			this.selectMapButton.setVisibility(View.VISIBLE);
			this.selectCheckpointsButton.setVisibility(View.VISIBLE);

			// Show height profile button when it can be shown
			if (sharingStore.isCourseShared(this.course.getCourseId()) && this.course.hasElevationData() == false) {
				this.selectHeightProfileButton.setVisibility(View.GONE);
			}
			else if (this.course.getControlCount() >= 2) {
				this.selectHeightProfileButton.setVisibility(View.VISIBLE);
			}
			else {
				this.selectHeightProfileButton.setVisibility(View.GONE);
			}
		}
	}

	// Show dialog for publishing the course
	final void showPublishDialog() {
		SharingStore sharingStore = new SharingStore(this);
		// When the calibration's map is not yet shared, the user picks between publishing course
		// and map (publishWithMapListener) or the course alone (publishOnlyListener); otherwise
		// only the course-only option is offered. Cancel passes null and just closes.
		if (this.calibration != null && !sharingStore.isMapShared(this.calibration.getMapId())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.published_course_not_revokable);
			builder.setMessage(getString(R.string.publish_course_map_note));
			builder.setPositiveButton(getString(R.string.publish_course_map), this.publishWithMapListener);
			builder.setNegativeButton(getString(R.string.publish_course_only), this.publishOnlyListener);
			builder.setNeutralButton(getString(R.string.cancel), null);
			builder.show();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.publish_course);
			builder.setMessage(getString(R.string.published_course_not_revokable));
			builder.setPositiveButton(getString(R.string.publish_course), this.publishOnlyListener);
			builder.setNeutralButton(getString(R.string.cancel), null);
			builder.show();
		}
	}

	// Zoom view to show the entire course
	final void zoomToCourse() {
		// With fewer than two controls, or an incomplete calibration, the method returns and
		// leaves the zoom as it was.
		if (course.getControlCount() < 2) {
			return;
		}

		if (this.calibration.isComplete() == false) {
			return;
		}

		// Get limits of displayed course
		ControlMarker control = (ControlMarker)this.course.getControls().elementAt(0);
		PointF point = this.calibration.toPixel(control.posX, control.posY);
		float left = point.x;
		float top = point.y;
		Iterator<ControlMarker> controls = course.getControls().iterator();
		float right = left;
		float bottom = top;  
		while (controls.hasNext()) {
			control = controls.next();
			point = this.calibration.toPixel(control.posX, control.posY);
			float x = point.x;
			if (x < left) {
				left = x;
			}
			if (x > right) {
				right = x;
			}
			float y = point.y;
			if (y < top) {
				top = y;
			}
			if (y > bottom) {
				bottom = y;
			}
		}

		// Set the view limits
		RectF rectF = new RectF(left, top, right, bottom);
		// The rectangle is in map bitmap pixels from toPixel, not screen pixels; setContentRect on
		// the map view does the fitting.
		mapView.setContentRect(rectF);
	}

	// Process upload completion and continue with map if needed 
	@Override
	public final void onUploadFinished(boolean success, String message) {
		// Three outcomes: failure dismisses the spinner and shows the message; a successful course
		// upload with uploadingMapPending starts the map upload and keeps the spinner; any other
		// success dismisses it, refreshes the sharing labels and returns 219 to the caller.
		if (success==false) {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.upload_failed);
			builder.setMessage(message);
			builder.setNeutralButton("OK", null);
			builder.show();
		}
		else if (this.uploadingMapPending == true) {
			// Upload of course complete, now starting with map
			this.uploadingMapPending = false;
			if (isFinishing()==false) {
				// The spinner stays open across both uploads; only its text changes.
				this.progressDialog.setMessage(getString(R.string.uploading_map));
			}
			String mapName = this.course.getMap();
			CourseUploader courseUploader = new CourseUploader();
			// Item type 4 with the calibration's map id, the same type openMapDownload asks
			// FileDownloadActivity for.
			courseUploader.start(this, this, false, 4, mapName, this.calibration.getMapId(), "");
		}
		else {
			// Upload of course complete
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.upload_complete));
			builder.setNeutralButton("OK", null);
			builder.show();
			refreshCourseView();
			setResult(219);
		}
	}

	// Draw course overlay with control circles, start triangle, connections and numbering, or the height profile
	@Override
	public final void draw(Canvas canvas) {
		// Called back from the zoom views on each redraw; mode 1 paints course symbols over the
		// map, mode 3 the profile. Only the background bitmaps and the live icon are kept between
		// calls, so all symbol geometry follows the current zoom.
		if (this.viewMode == 1) {
			// Generate the map bitmap if bitmap empty
			if (this.mapBitmap == null) {
				// Reached when no map bitmap was decoded: a light grey bitmap the size of the view
				// is filled by MapRenderer for the course's latitude and longitude box, then kept
				// until a new map is loaded.
				this.mapBitmap = Bitmap.createBitmap(this.mapView.getWidth(), this.mapView.getHeight(), Bitmap.Config.ARGB_8888);
				this.mapBitmap.eraseColor(0xFFF0F0F0);
				MapRenderer mapRenderer = new MapRenderer();
				mapRenderer.render(this.calibration, this.mapBitmap, this.course.getMaxLat(), this.course.getMinLon(), this.course.getMinLat(), this.course.getMaxLon());
				this.mapView.setImageBitmap(this.mapBitmap);
			}
			
			// Make paint for normal strokes
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth((float)this.mapView.scaleSize(4));
			paint.setAntiAlias(true);
			// Alpha AF makes the magenta symbols partly transparent over the map.
			paint.setColor(0xAFFF00FF);
			
			// Make paint for pointed controls
			Paint paint2 = new Paint();
			paint2.setStyle(Paint.Style.STROKE);
			paint2.setStrokeWidth((float)this.mapView.scaleSize(4));
			paint2.setAntiAlias(true);
			paint2.setColor(0xAFFF00FF);
			
			// Make paint for maze walls
			Paint paint3 = new Paint();
			paint3.setStyle(Paint.Style.STROKE);
			paint3.setStrokeWidth((float)this.mapView.scaleSize(6));
			paint3.setAntiAlias(true);
			paint3.setColor(0xFFFF0000);
			
			// Make control radius
			float controlRadius = (float)this.mapView.scaleSize(15);
			
			// Make distance between cross strokes
			int crossSize = this.mapView.scaleSize(8);
			
			// If the course is hidden before opening then show this message
			if (this.hasRaces == true) {
				paint.setTextSize((float)this.mapView.scaleSize(40));
				paint.setColor(0xFF000000);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(this.getString(R.string.hide_before_open), (float)this.mapView.scaleSize(50), (float)this.mapView.scaleSize(50), paint);
			}
			else {
				// Grow the control symbols with the map when zoomed in, and cross the circles then
				double minimumRadius = controlRadius;
				boolean showCross;
				float circleRadius;
				// The 15 m circle and the 25 m pointed symbol grow with the map only once their
				// zoomed size exceeds the minimum; e.g. 15 m as 20 map pixels at zoom 2 gives 40,
				// above a minimum of 15, so circles get radius 40 and a centre cross. Below the
				// minimum, circles keep the fixed size and no cross.
				if (this.calibration.toMapDistance(15.0) * this.mapView.getScale() > minimumRadius) {
					circleRadius = (int)(this.calibration.toMapDistance(15.0) * this.mapView.getScale());
					showCross = true;
				}
				else {
					circleRadius = controlRadius;
					showCross = false;
				}
				if (this.calibration.toMapDistance(25.0) * this.mapView.getScale() > minimumRadius) {
					controlRadius = (int)(this.calibration.toMapDistance(25.0) * this.mapView.getScale());
				}
				// Label size follows the circle radius, clamped to 35..200 before
				// scaleSize.
				float labelSize = (float)this.mapView.scaleSize((int)Math.min(Math.max(35.0F, circleRadius), 200.0F));
				float charWidth = 0.57F * labelSize / 2.0F;
				paint.setTextSize(labelSize);

				// Draw the walls
				Iterator<PointPair> walls = this.course.getWalls().iterator();
				while (walls.hasNext()) {
					PointPair wall = walls.next();
					PointF thisPoint = this.calibration.toPixel(wall.getFirst().latitude, wall.getFirst().longitude);
					thisPoint = this.mapView.toScreenPoint(thisPoint);
					PointF nextPoint = this.calibration.toPixel(wall.getSecond().latitude, wall.getSecond().longitude);
					nextPoint = this.mapView.toScreenPoint(nextPoint);
					canvas.drawLine(thisPoint.x, thisPoint.y, nextPoint.x, nextPoint.y, paint3);
				}

				// Prepare variables for drawing the controls
				ControlMarker control = null;
				int counter = 0;
				float previousPositionX = 0.0F;
				float previousPositionY = 0.0F;
				
				// Draw the controls
				Iterator<ControlMarker> controls2 = this.course.getControls().iterator();
				while (controls2.hasNext()) {
					ControlMarker point2 = controls2.next();
					boolean pointed = point2.isPrimary();
					boolean lastControl = false;
					// The finish is the control at index getControlCount()−1; it gets an inner
					// circle or a double bar and no label.
					if (counter == this.course.getControlCount() - 1) {
						lastControl = true;
					}
					PointF screenPoint = this.calibration.toPixel(point2.posX, point2.posY);
					screenPoint = this.mapView.toScreenPoint(screenPoint);
					float x = screenPoint.x;
					float y = screenPoint.y;
					paint.setStyle(Paint.Style.STROKE);
					
					// A lone control is drawn as a start symbol; a pointed one with an unset
					// direction (1000.0) gets 90, stored in the control.
					if (this.course.getControlCount() == 1) {
						// Draw the only control as a start
						if (pointed == false) {
							this.drawTriangleMarker(canvas, paint, showCross, x, y, circleRadius, -1.5707963267948966D, crossSize);
						}
						else {
							// Set the rotation for a pointed marker
							if (point2.scale == 1000.0) {
								point2.scale = 90.0;
							}

							// Draw the pointed marker
							this.drawCheckpointSymbol(canvas, x, y, controlRadius, point2.scale, false, paint2);
						}
					}
					else {
						// More than one control on the course, draw start, line or finish where applicable
						ControlMarker previous = control;
						
						// The start is drawn one step late, when the second control is reached,
						// because its triangle or bar points from the first control toward the
						// second; atan2 gives the triangle direction in radians.
						if (counter == 1) {
							// Draw the start at the first control, pointing at the second
							if (previous.isPrimary() == false) {
								double d = Math.atan2(y - previousPositionY, x - previousPositionX);
								this.drawTriangleMarker(canvas, paint, showCross, previousPositionX, previousPositionY, circleRadius, d, crossSize);
							}
							else {  
								double scale2 = previous.scale;
								
								// Set scale for pointed start point
								if (scale2 == 1000.0) {
									scale2 = TextUtil.angleOf(previousPositionY - y, x - previousPositionX);
									previous.scale = TextUtil.normalizeAngle(scale2 + 90.0);
									scale2 = previous.scale;
								}
								
								// Draw pointed start point
								this.drawCheckpointSymbol(canvas, previousPositionX, previousPositionY, controlRadius, scale2, false, paint2);
								paint.setStyle(Paint.Style.FILL);
								
								// Draw "S" text for pointed start point
								canvas.drawText("S", previousPositionX - this.mapView.scaleSize(20), previousPositionY - controlRadius - this.mapView.scaleSize(15), paint);
							}
						}
						
						// Draw a circle or pointed control
						if (counter > 0) {
							if (pointed == false) {
								// Draw "normal" control circle
								paint.setStyle(Paint.Style.STROKE);
								canvas.drawCircle(x, y, circleRadius, paint);
								if (showCross == true) {
									// Draw cross lines for the control point
									float cross = crossSize;
									canvas.drawLine(x - cross, y - cross, x + cross, y + cross, paint);
									canvas.drawLine(x - cross, y + cross, x + cross, y - cross, paint);
								}
								if (lastControl == true) {
									// Draw inner circle for the finish
									canvas.drawCircle(x, y, (int)(circleRadius * 0.7), paint);
								}
								control = point2;
							}
							else {
								// Set appropriate scale for pointed control
								double scale2 = point2.scale;
								if (scale2 == 1000.0) {
									scale2 = TextUtil.angleOf(previousPositionY - y, x - previousPositionX);
									point2.scale = TextUtil.normalizeAngle(scale2 + 90.0);
									scale2 = point2.scale;
								}
								
								// Draw pointed control
								control = point2;
								this.drawCheckpointSymbol(canvas, x, y, controlRadius, scale2, lastControl, paint2);
							}

							// Labels are the title, then -label if set, then for type 2 the point
							// value in brackets, e.g. 31-A[20p]; pointed controls are labelled
							// above their bar, circles above their circle.
							if (lastControl == false) {
								// Add control text
								paint.setStyle(Paint.Style.FILL);
								String text = control.title;
								
								if (control.label.equals("") == false) {
									text = text + "-" + control.label;
								}
								
								if (this.course.getRaceType() == 2) {
									text = text + "[" + Integer.toString(control.sequence) + "p]";
								}
								
								float textOffset = pointed ? controlRadius : circleRadius;
								canvas.drawText(text, x - text.length() * charWidth, y - textOffset - this.mapView.scaleSize(15), paint);
							}
							
							// For standard courses draw a line between controls
							if (this.course.getRaceType() == 0) {
								float dx = x - previousPositionX;
								float dy = y - previousPositionY;
								float distance = (float)Math.sqrt(dy * dy + dx * dx);
								if (distance > circleRadius) {
									float ratio = circleRadius / distance;
									float endY;
									float endX;
									if (pointed == false) {
										float rest = 1.0F - ratio;
										endY = ratio * previousPositionY + rest * y;
										endX = ratio * previousPositionX + rest * x;
									}
									else {
										endX = x;
										endY = y;
									}

									// Shifting previousPosition only moves the line start, since
									// it is overwritten with the current position right after.
									if (previous.isPrimary() == false) {
										float rest = 1.0F - ratio;
										previousPositionY = rest * previousPositionY + ratio * y;
										previousPositionX = previousPositionX * rest + ratio * x;
									}

									canvas.drawLine(previousPositionX, previousPositionY, endX, endY, paint);
								}
							}
						}
						else {
							control = point2;
						}
						counter++;
						previousPositionX = x;
						previousPositionY = y;
					}
				}

				// Show icon and command for live tracking
				if (this.showLiveHint == true) {
					if (this.liveIconBitmap == null) {
						this.liveIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_tracking_icon_white);
						this.liveIconWidth = this.liveIconBitmap.getWidth();
						this.liveIconPosition = new PointF(this.mapView.getWidth() - this.liveIconWidth - 25, 25.0F);
					}
					Paint paint4 = new Paint();
					paint4.setAntiAlias(true);
					paint4.setStyle(Paint.Style.FILL);
					paint4.setColor(0xFF8BAC46);

					// Draw green circle with a white icon inside
					canvas.drawCircle(this.liveIconPosition.x + (this.liveIconWidth / 2), this.liveIconPosition.y + (this.liveIconWidth / 2), (float)(15 + (this.liveIconWidth / 2)), paint4);
					canvas.drawBitmap(this.liveIconBitmap, this.liveIconPosition.x, this.liveIconPosition.y, (Paint)null);

					// Draw text showing available live tracking
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					boolean b = preferences.getBoolean("livetrack_hint_watch", true);
					if (b) {
						String s = getString(R.string.live_tracking);
						float hintTextSize = (float)this.mapView.scaleSize(35);
						// Text width is estimated at half the text size per character, so the
						// bubble sits left of the icon by the text plus four characters and four
						// text heights below its top; a translucent grey shape offset by
						// scaleSize(5) is drawn first, then the green box and pointer line, then
						// the white text.
						float textLeft = this.liveIconPosition.x - ((s.length() + 4) * hintTextSize / 2.0f);
						float textRight = (s.length() * hintTextSize / 2.0f) + textLeft;
						float textBaseline = (4.0F * hintTextSize) + this.liveIconPosition.y;
						RectF rectF2 = new RectF(textLeft - this.mapView.scaleSize(10), textBaseline - this.mapView.scaleSize(20) - (hintTextSize / 2.0f), textRight, textBaseline + this.mapView.scaleSize(20));
						RectF rectF3 = new RectF(textLeft - this.mapView.scaleSize(5), textBaseline - this.mapView.scaleSize(15) - (hintTextSize / 2.0f), textRight + this.mapView.scaleSize(5), textBaseline + this.mapView.scaleSize(25));
						paint4.setColor(0x60CCCCCC);
						canvas.drawRoundRect(rectF3, (float)this.mapView.scaleSize(10), (float)this.mapView.scaleSize(10), paint4);
						canvas.drawLine(textRight - 10.0F + this.mapView.scaleSize(5), textBaseline - (hintTextSize / 4.0f) + this.mapView.scaleSize(5), this.liveIconPosition.x - 10.0F, this.liveIconPosition.y + this.liveIconWidth, paint4);
						paint4.setColor(0xFF8BAC46);
						paint4.setStrokeWidth((float)this.mapView.scaleSize(8));
						canvas.drawRoundRect(rectF2, (float)this.mapView.scaleSize(10), (float)this.mapView.scaleSize(10), paint4);
						canvas.drawLine(textRight - 10.0F, textBaseline - (hintTextSize / 4.0f), this.liveIconPosition.x - 10.0F, this.liveIconPosition.y + this.liveIconWidth, paint4);
						paint4.setColor(Color.WHITE);
						paint4.setTextSize(hintTextSize);
						canvas.drawText(s, textLeft, textBaseline, paint4);
					}
				}
			}
		}
		else if (this.viewMode == 3) {
			// Initiate the height profile view
			int textSize = this.heightProfileView.scaleSize(26);
			int bottomMargin = this.heightProfileView.scaleSize(30);
			int width = this.heightProfileView.getWidth();
			int height = this.heightProfileView.getHeight();
			int profileHeight = height - bottomMargin;
			if (this.profileNeedsInit) {
				this.profileNeedsInit = false;
				this.profileMaxM = this.course.getMaxElevation();
				this.profileMinM = this.course.getMinElevation();
				// Bounds snap outward to 50 m: min 123 becomes 100, and max 187 becomes 200 since
				// (187+49)/50 is 4. Equal bounds widen by 50, so the scale never divides by zero.
				// A range of 100 then picks a 25 m grid; ranges over 200 snap again to 100 m, e.g.
				// 0..450 becomes 0..500 with 100 m steps.
				this.profileMinM = (double)((int)this.profileMinM / 50 * 50);
				this.profileMaxM = (double)((((int)this.profileMaxM + 49) / 50) * 50);
				if (this.profileMaxM <= this.profileMinM) {
					this.profileMaxM = this.profileMinM + 50;
				}
				int range = (int)(this.profileMaxM - this.profileMinM);
				if (range <= 50) {
					this.profileStepM = 10;
				}
				else if (range <= 100) {
					this.profileStepM = 25;
				}
				else if (range <= 200) {
					this.profileStepM = 50;
				}
				else {
					this.profileMinM = (double)(((int)this.profileMinM / 100) * 100);
					this.profileMaxM = (double)(((((int)this.profileMaxM + 99) / 100) * 100));
					this.profileStepM = 100;
				}

				// Sum all ascents of the elevation data: 100, 120, 110, 130 gives 40.
				int totalClimb = this.course.getTotalClimb();

				// Show minimum climb and total climb, never less than the minimum
				int minimumClimb = this.course.getTotalAscent();
				this.heightProfileInfo.setText(getString(R.string.climb_min) + ": " + Integer.toString(this.course.getTotalAscent()) + " m. " + getString(R.string.climb_total) + ": " + Integer.toString(totalClimb < minimumClimb ? minimumClimb : totalClimb) + " m. ");
				// Set once per init from the view width, so the whole course fits across the view
				// at zoom 1.
				this.metersPerPixel = (float)this.course.getTotalDistance() / width;
				// An empty white backing image; the profile lines are painted on the canvas in
				// each draw, not into this bitmap.
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				bitmap.eraseColor(Color.WHITE);
				this.heightProfileView.setImageBitmap(bitmap);
			}

			// Make paint for elevation data
			Paint elevationPaint = new Paint();
			elevationPaint.setStrokeWidth(2.0F);
			elevationPaint.setAntiAlias(true);
			elevationPaint.setColor(0xFF66B3FF);
			elevationPaint.setTextSize((float)textSize);
			
			// Make paint for the profile between controls and the axis labels
			Paint controlPaint = new Paint();
			controlPaint.setStrokeWidth(2.0F);
			controlPaint.setAntiAlias(true);
			controlPaint.setColor(0xFF0080FF);
			controlPaint.setTextSize((float)textSize);
			
			// Make paint for grid
			Paint gridPaint = new Paint();
			gridPaint.setStrokeWidth(1.0F);
			gridPaint.setAntiAlias(true);
			gridPaint.setColor(0xFF0060A0);
			gridPaint.setTextSize((float)textSize);
			
			// Make paint for markers
			Paint markerPaint = new Paint();
			markerPaint.setStrokeWidth(1.0F);
			markerPaint.setColor(Color.GRAY);
			markerPaint.setTextSize((float)textSize);
			
			// Make paint for axis
			Paint axisPaint = new Paint();
			axisPaint.setStrokeWidth(1.0F);
			axisPaint.setColor(Color.BLACK);
			
			// Get name of first dot
			String name = ((ControlMarker)this.course.getControls().elementAt(0)).title;
			
			// Draw grid
			int lineCount = (int)(this.profileMaxM - this.profileMinM) / this.profileStepM;
			for (int line = 1; line < lineCount; line++) {
				float lineY = (profileHeight - profileHeight / lineCount * line + 2);
				canvas.drawLine(0.0F, lineY, width, lineY, gridPaint);
			}

			// Set controls and elevation
			Iterator<ControlMarker> controls3 = this.course.getControls().iterator();
			// Starting from the first control's own position makes its leg 0 m, so the first point
			// lies at distance 0.
			double previousLat = ((ControlMarker)this.course.getControls().elementAt(0)).posX;
			double previousLon = ((ControlMarker)this.course.getControls().elementAt(0)).posY;
			int previousY = 0;
			float distance = 0.0F;
			boolean firstPoint = true;
			int previousX = 0;

			// Draw the controls
			while (controls3.hasNext())
			{
				ControlMarker control4 = controls3.next();
				double lat = control4.posX;
				double lon = control4.posY;
				float[] points = new float[2];
				Location.distanceBetween(previousLat, previousLon, lat, lon, points);
				distance = points[0] + distance;
				int pointX = (int)this.heightProfileView.toScreenPoint(new PointF(distance / this.metersPerPixel, 0.0F)).x;
				double heightD = profileHeight;
				// E.g. profileHeight 400, range 100..200 and an elevation of 150 give y 200,
				// halfway up.
				int pointY = (int)(heightD - (control4.offset - this.profileMinM) * heightD / (this.profileMaxM - this.profileMinM));
				if (firstPoint == true)
				{
					firstPoint = false;
				}
				else
				{
					canvas.drawLine(previousX, previousY, pointX, pointY, controlPaint);
				}
				// A marker line and name appear only when the title differs from the previous
				// control's; the first control is never marked since name starts as its title.
				if (control4.title.equals(name) == false)
				{
					name = control4.title;
					canvas.drawLine(pointX, 0.0F, pointX, height, markerPaint);
					canvas.drawText(name, pointX + 4, height, markerPaint);
				}
				previousX = pointX;
				previousY = pointY;
				previousLat = lat;
				previousLon = lon;
			}

			// Draw elevation
			if (this.course.getElevations() != null) {
				// Elevation samples are spaced getElevationDistance metres apart along the course
				// and share the control line's x scale.
				double step = this.course.getElevationDistance();
				float elevationDistance = 0.0F;
				int index = 0;
				boolean firstElevation = true;
				while (index < this.course.getElevations().length)
				{
					int pointX = (int)this.heightProfileView.toScreenPoint(new PointF(elevationDistance / this.metersPerPixel, 0.0F)).x;
					double heightD = profileHeight;
					int pointY = (int)(heightD - (this.course.getElevations()[index] - this.profileMinM) * heightD / (this.profileMaxM - this.profileMinM));
					// The first sample starts a new line instead of joining the last control point
					// still held in previousX and previousY.
					if (firstElevation == true)
					{
						firstElevation = false;
					}
					else
					{
						canvas.drawLine(previousX, previousY, pointX, pointY, elevationPaint);
					}
					index++;
					previousY = pointY;
					elevationDistance = (float)(elevationDistance + step);
					previousX = pointX;
				}
			}

			// Draw the axis
			canvas.drawLine(0.0F, (float)profileHeight, (float)width, (float)profileHeight, axisPaint);
			canvas.drawLine(1.0F, 0.0F, 1.0F, height, axisPaint);
			canvas.drawLine(0.0F, 2.0F, (float)width, 2.0F, axisPaint);
			canvas.drawLine((float)(width - 1), 0.0F, (float)(width - 1), height, axisPaint);
			canvas.drawText(Integer.toString((int)this.profileMinM) + " m", 6.0F, (float)(profileHeight - 2), controlPaint);
			canvas.drawText(Integer.toString((int)this.profileMaxM) + " m", 6.0F, (float)bottomMargin, controlPaint);
			this.heightProfileView.scaleSize(125);
		}
	}

	// Handle results from sub-activities
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Process commands from sub-activities
		if (requestCode == 48 && resultCode == 219) {
			// Map downloaded, load it
			this.mapId = this.course.getMap();
			this.mapBitmap = null;
			this.calibration = new MapCalibration(this);
			if (this.course.getMap().equals("")) {
				this.noMapFlag = true;
			}
			else {
				this.calibration.loadMap(this.course.getMapId());
				File filesDir = getFilesDir();
				// Map files live under files/gpsorienteering/mapids with a name built by
				// MapFileName from the map id; when the file is absent, noMapFlag is left
				// unchanged and the view keeps whatever image it had.
				File mapIds = new File(PathUtil.joinPath(filesDir, "/gpsorienteering/mapids"));
				MapFileName mapFileName = new MapFileName(this.course.getMapId());
				File file2 = new File(mapIds.toString() + "/" + mapFileName.getFileName(this));
				if (file2.exists()) {
					this.mapBitmap = this.loadMapBitmap(file2.toString());
					if (this.mapBitmap == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
						this.noMapFlag = true;
					}
					else {
						this.mapView.setImageBitmap(this.mapBitmap);
						this.noMapFlag = false;
					}
				}
			}
			refreshCourseView();
		}
		else if (requestCode == 32 || requestCode == 35 || requestCode == 37) {
			// Map or course edited, get updated view from course file 
			if (resultCode == 219) {
				// Passes the change on to this activity's own caller.
				setResult(219);
				// The course is reread from its file, replacing the in-memory copy.
				this.course = new Course(this.courseId);
				this.course.loadFromFile(this);
				// If map has changed then we have to read in the new map
				if (!this.mapId.equals(this.course.getMap())) {
					this.mapId = this.course.getMap();
					this.mapBitmap = null;
					this.calibration = new MapCalibration(this);
					if (this.course.getMap().equals("")) {
						this.noMapFlag = true;
					}
					else {
						this.calibration.loadMap(this.course.getMapId());
						MapFileName mapFileName = new MapFileName(this.course.getMapId());
						String s = "/gpsorienteering/mapids/" + mapFileName.getFileName(this);
						File filesDir = getFilesDir();
						this.mapBitmap = this.loadMapBitmap(new File(filesDir, s).toString());
						if (this.mapBitmap == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						this.mapView.setImageBitmap(this.mapBitmap);
						this.noMapFlag = false;
					}
				}
				// Forces the profile bounds and climb text to be recomputed for the edited course.
				this.profileNeedsInit = true;
				refreshCourseView();
				this.mapView.invalidate();
				this.heightProfileView.invalidate();

				// If requested then show dialog for publish
				if (this.liveTrackingFlag == true) {
					showPublishDialog();
				}
			}
		}
		else if (requestCode == 49) {
			// Request 49 only constructs a ResultCache with this activity as both arguments.
			new ResultCache(this, this);
		}
		else if (requestCode == 50) {
			refreshCourseView();
		}
		// Cleared for every result, so a leftover flag cannot open the publish dialog later.
		this.liveTrackingFlag = false;
	}

	// Load course and check if we have a map
	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		androidx.appcompat.app.ActionBar supportBar = this.getSupportActionBar();
		supportBar.show();
		supportBar.setDisplayOptions(1, 1);
		supportBar.setDisplayOptions(2, 2);

		// Load the course
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.userName = preferences.getString("username", "");
		Bundle extras = getIntent().getExtras();
		// courseid is required; a missing extras bundle throws a NullPointerException here.
		this.courseId = extras.getString("courseid");
		this.calibration = new MapCalibration(this);
		this.course = new Course(this.courseId);
		this.course.loadFromFile(this);
		// The map view exists before the layout is set; the early returns below finish the
		// activity before any layout is inflated.
		this.mapView = new ZoomImageView(this, this);
		this.mapView.setZoomMode(1);
		this.mapView.setBackgroundColor(0xFFE0E0E0);
		// Get map name from course
		String mapName = this.course.getMapId();
		this.mapId = this.course.getMap();

		// Get the map name
		if (mapName.equals("")) {
			// No map id in course file so find a map with matching name
			GpxFileFilter filter = new GpxFileFilter("xml");
			File filesDir = getFilesDir();
			String[] files = new File(PathUtil.joinPath(filesDir, "/gpsorienteering/mapids")).list(filter);
			mapName = "unknown";
			for (int i2 = 0; i2 < files.length; i2++) {
				MapCalibration calibration2 = new MapCalibration(getApplicationContext());
				calibration2.loadMap(TextUtil.removeExtension(files[i2]));
				if (calibration2.getMapName().equals(this.mapId)) {
					mapName = TextUtil.removeExtension(files[i2]);
					this.course.setMap(this.mapId, mapName);
					this.course.saveToFile(this, this.course.getUsername());
				}
			}
		}

		// Get map file name
		MapFileName mapFileName = new MapFileName(mapName);
		String mapPath = "/gpsorienteering/mapids/" + mapFileName.getFileName(this);
		File filesDir = getFilesDir();
		File file = new File(filesDir, mapPath);
		// mapFileExists selects between the three paths below: no map name, a missing file, or
		// loading the map.
		this.mapFileExists = file.exists();

		// Check the sharing state of the course
		SharingStore sharingStore = new SharingStore(getApplicationContext());
		sharingStore.isCourseShared(this.courseId);
		this.liveTrackingAvailable = sharingStore.isCourseShared(this.courseId);

		// See if there are race results that are not stored on the server
		boolean resultsNotStored = false;
		ResultCache resultCache = new ResultCache(this, this);
		Vector cachedRuns = resultCache.getResultsByCourse(this.course.getCourseId());
		Iterator<Checkpoint> iterator = cachedRuns.iterator();
		while (iterator.hasNext()) {
			Checkpoint cachedRun = iterator.next();
			String name2 = TextUtil.removeExtension(cachedRun.fileName);
			ListItem listItem = sharingStore.findFile(name2);
			
			if (listItem == null || !listItem.checked) {
				resultsNotStored = true;
			}
		}
		
		// Hide the downloaded course until it opens
		if (this.course.isHideUntilStartOpens() && resultsNotStored == false && sharingStore.isDownloaded(this.course.getCourseId())) {
			this.hasRaces = true;
		}
		
		// Check for missing map
		if (this.mapId.equals("") == true) {
			this.noMapFlag = true;
			// Courses without map must have at least 2 checkpoints
			if (this.course.getControlCount() < 2) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_course_no_map_at_least2cp), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		// Map file missing: offer a download once if the map id is known
		else if (mapFileExists == false) {
			if (mapName.equals("unknown") == false) {
				boolean askForDownload = sharingStore.isAskedForDownload(mapName);
				if (askForDownload == false) {
					if (sharingStore.isAskedForDownload(mapName) == false) {
						sharingStore.askedForDownload.add(mapName);
					}
					sharingStore.save(getApplicationContext());
					openMapDownload();
				}
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_map_missing), Toast.LENGTH_SHORT).show();
			}
			this.noMapFlag = true;
			this.canPublishMap = true;
		}
		else if (this.hasRaces == false) {
			// Allow map download from the menu for a downloaded map
			if (mapName.equals("") == false) {
				boolean mapShared = sharingStore.isDownloaded(mapName);
				if (mapShared == true) {
					this.canPublishMap = true;
				}
			}
			
			// Read the calibration file
			boolean calibrationExists = this.calibration.loadMap(mapName);
			if (calibrationExists == false) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_calib_file_missing), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			
			if (mapName.equals("unknown") == false) {
				boolean mapShared = sharingStore.isDownloaded(mapName);
				if (mapShared == true) {
					this.canPublishMap = true;
				}
			}
			
			// Check if the map is calibrated
			if (!calibration.isComplete()) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_map_not_calib), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			
			// Load the map bitmap
			this.mapBitmap = this.loadMapBitmap(file.toString());
			if (this.mapBitmap == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
				this.noMapFlag = true;
			}
			else {
				this.mapView.setImageBitmap(this.mapBitmap);
				this.noMapFlag = false;
			}
		}
		// Passes the calibration's pixel size, which loadMapBitmap set to its sample factor, to
		// the map view.
		this.mapView.imageFitMode = this.calibration.getPixelSize();
		
		// Do initial display with map
		setContentView(R.layout.course_main);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayHeight = metrics.heightPixels;
		int displayWidth = metrics.widthPixels;
		this.mapInfo = (TextView)findViewById(R.id.map_info);

		// Prepare view for map or height profile
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				0,
				0.75F);
		this.mapView.setLayoutParams(params);
		ViewGroup layoutInsert = (ViewGroup)findViewById(R.id.layoutInsert);
		TextView insertPoint = (TextView)findViewById(R.id.insertpoint);
		ViewGroup parent = (ViewGroup)insertPoint.getParent();
		// Both zoom views are inserted at the placeholder's index, so the profile view ends up
		// before the map view; the profile view starts hidden.
		int index = parent.indexOfChild(insertPoint);
		layoutInsert.addView(this.mapView, index);
		this.viewMode = 1;
		this.heightProfileInfo = (TextView)findViewById(R.id.heightprofile_info);
		this.heightProfileInfo.setVisibility(View.GONE);
		this.heightProfileView = new ZoomImageView(this, this);
		this.heightProfileView.setLayoutParams(params);
		layoutInsert.addView(this.heightProfileView, index);
		this.heightProfileView.setVisibility(View.GONE);
		this.heightProfileView.setMaxZoom(10.0F);
		this.heightProfileView.useFastZoom();

		// Prepare rest of screen
		this.selectMapButton = (Button)findViewById(R.id.select_map);
		this.selectMapButton.setOnClickListener(this.selectMapListener);
		this.selectHeightProfileButton = (Button)findViewById(R.id.select_heightprofile);
		this.selectHeightProfileButton.setOnClickListener(this.selectHeightProfileListener);
		this.selectCheckpointsButton = (Button)findViewById(R.id.select_checkpoints);
		this.selectCheckpointsButton.setOnClickListener(this.selectCheckpointsListener);
		this.courseTableList = (ListView)findViewById(R.id.coursetablelist);
		this.courseTableList.setVisibility(View.GONE);
		this.courseType = (TextView)findViewById(R.id.course_type);
		this.courseTypeDescription = (TextView)findViewById(R.id.course_type_description);
		this.lengthNbCheckpoints = (TextView)findViewById(R.id.length_nb_checkpoints);
		this.shareInfo = (TextView)findViewById(R.id.share_info);
		this.timeLimit = (TextView)findViewById(R.id.time_limit);
		this.penaltyLateFinish = (TextView)findViewById(R.id.penalty_tl);
		this.penaltyManualPunch = (TextView)findViewById(R.id.penalty_man);
		this.reqNbCpTitle = (TextView)findViewById(R.id.req_nb_cb_title);
		this.requiredNbCp = (TextView)findViewById(R.id.required_nb_cp);
		this.allowOlSupport = (TextView)findViewById(R.id.allow_ol_support);
		this.allowPause = (TextView)findViewById(R.id.allow_pause);
		this.mazeInfo = (TextView)findViewById(R.id.maze);
		this.rogainingRow1 = (TableRow)findViewById(R.id.rogainingRow1);
		this.rogainingRow2 = (TableRow)findViewById(R.id.rogainingRow2);
		this.rogainingRow3 = (TableRow)findViewById(R.id.rogainingRow3);
		this.rogainingRow4 = (TableRow)findViewById(R.id.rogainingRow4);
		this.scatterRow1 = (TableRow)findViewById(R.id.scatterRow1);
		this.courseOpenStatus = (TextView)findViewById(R.id.course_open_status);
		this.openingsEventOpenRow = (TableRow)findViewById(R.id.openings_event_open);
		this.openingsEventCloseRow = (TableRow)findViewById(R.id.openings_event_close);
		this.dailyOpeningsRow = (TableRow)findViewById(R.id.openings_daily_openings);
		this.startOpen = (TextView)findViewById(R.id.start_open);
		this.startClose = (TextView)findViewById(R.id.start_close);
		this.openingHours = (TextView)findViewById(R.id.opening_hours);
		
		// Prepare the "edit properties" button
		this.editPropertiesButton = (ImageView)findViewById(R.id.edit_properties);
		this.editPropertiesButton.setClickable(true);
		this.editPropertiesButton.setOnClickListener(this.editPropertiesListener);
		
		// Prepare the edit properties button after publish
		this.editPropertiesAfterPublishButton = (ImageView)findViewById(R.id.edit_properties_after_publish);
		this.editPropertiesAfterPublishButton.setClickable(true);
		this.editPropertiesAfterPublishButton.setOnClickListener(this.editPropertiesListener);
		
		// Set up the run button
		this.runButton = (Button)findViewById(R.id.run);
		this.runButton.setOnClickListener(this.runListener);

		// Is there an interrupted race on this course?
		if (PremiumStatus.hasOngoingRace(this, courseId)) {
			this.runButton.setText(R.string.resume_race);
		}
		
		this.courseResultListButton = (Button)findViewById(R.id.courseresultlist);
		this.courseResultListButton.setOnClickListener(this.courseResultListener);
		
		// Set buttons to use smaller fonts for small screens
		if (displayWidth < 720 || displayHeight < 720) {
			this.selectMapButton.setTextSize(10.0f);
			this.selectHeightProfileButton.setTextSize(10.0f);
			this.selectCheckpointsButton.setTextSize(10.0f);
			this.runButton.setTextSize(10.0f);
			this.courseResultListButton.setTextSize(10.0f);
		}
		
		// Set the correct information for the view
		this.refreshCourseView();

		// If extra parameter set then open the course editor
		if (extras.containsKey("openmap") && !this.openMapExtraHandled) {
			this.openMapExtraHandled = true;
			Intent intent = new Intent(this, EditCourseActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putString("courseid", this.courseId);
			intent.putExtras(bundle1);
			this.startActivityForResult(intent, 35);
		}
		else if (!preferences.getString("last_completed_race", "").equals("")) {
			// Automatically show list of added race results for the course
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("last_completed_race", "");
			editor.commit();
			Intent intent = new Intent(this, ResultForOneCourseTableActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putString("coursename", course.getRteName());	
			bundle1.putString("courseid", course.getCourseId());		
			bundle1.putInt("racetype", course.getRaceType());		
			bundle1.putInt("nbCheckpoints", course.getControlCount());
			bundle1.putInt("courselength", course.getTotalDistance());
			intent.putExtras(bundle1);
			this.startActivityForResult(intent, 23);
		}
		
		// Get live tracking if shared and permitted
		if (this.course.isAllowLiveTracking() && this.liveTrackingAvailable && PremiumStatus.isPremium(this)) {
			DatabaseReference reference = FirebaseDatabase.getInstance().getReference("live_tracking/" + this.courseId);
			this.liveTrackListener = new ServerVersionListener(this, 0);
			reference.child("runners").addValueEventListener(this.liveTrackListener);
		}
	}

	// Define the options menu
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Groups: 7 is download map, 4 is publish, 5 is unpublish, 0 holds delete and share code,
		// 8 holds export and copy. onPrepareOptionsMenu toggles them by these numbers.
		menu.add(7, 15, Menu.NONE, R.string.download_map);
		menu.add(4, 2, Menu.NONE, R.string.publish);
		menu.add(5, 3, Menu.NONE, R.string.publish_revoke);
		menu.add(0, 4, Menu.NONE, R.string.delete);
		menu.add(0, 8, Menu.NONE, R.string.share_course_code);
		menu.add(8, 9, Menu.NONE, R.string.export);
		menu.add(8, 10, Menu.NONE, R.string.copy_course);
		return true;
	}

	// Tidy up
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Removal must use the same database path as in onCreate to detach the listener.
		if (this.liveTrackListener != null) {
			FirebaseDatabase.getInstance().getReference("live_tracking/" + this.courseId).child("runners").removeEventListener(this.liveTrackListener);
		}
		if (this.mapBitmap != null) {
			// Recycling frees the map pixels; mapBitmap must not be drawn after this.
			this.mapBitmap.recycle();
		}
	}

	// Respond to selected option from options menu
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// Map download (15) is checked before the user-name test, so it works without a name;
		// every other item needs a non-empty username preference and otherwise only shows a toast.
		if (i == 15) {
			openMapDownload();
			return true;
		}
		else if (this.userName.equals("")) {
			Toast.makeText(getApplicationContext(), getString(R.string.name_set), Toast.LENGTH_LONG).show();
			return true;
		}
		
		// Handle the remaining options
		switch (i) {
		// Publishing runs its checks in order: premium, login state exactly 2, not already shared
		// and not the example course, at least two controls, not from the excluded course source,
		// network, server reachability, and elevation data; only then the publish dialog opens.
		case 2:
			if (!PremiumStatus.isPremium(this))  {
				Intent intent = new Intent(this, PremiumPresentationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("start_image", 0);
				intent.putExtras(bundle);
				startActivityForResult(intent, 64);
			}
			else if (PremiumStatus.getLoginState() != 2) {
				// Show message saying that user needs to be logged in and stay logged in
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.user_not_logged_in);
			    builder.setMessage(R.string.user_need_to_be_logged_in);
			    builder.setPositiveButton(R.string.login, this.loginListener);
	            builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
	            builder.show();
			}
			else {
				SharingStore sharingStore = new SharingStore(getApplicationContext());
				if (sharingStore.isCourseShared(this.course.getCourseId()) || this.course.getRteName().equals("ExampleCourse")) {
					Toast.makeText(getApplicationContext(), getString(R.string.uploaded_already), Toast.LENGTH_SHORT).show();
				}
				else if (this.course.getControlCount() < 2) {
					Toast.makeText(getApplicationContext(), R.string.msg_course_at_least_2_cp, Toast.LENGTH_SHORT).show();
				}
				else if (this.course.getCourseSource().equals("worldofoleaderboard")) {
					Toast.makeText(getApplicationContext(), getString(R.string.wol_course_cannot_be_uploaded), Toast.LENGTH_SHORT).show();
				}
				else if (!NetworkUtils.isNetworkAvailable(this)) {
					Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
				else if (NetworkUtils.isServerReachable() == false) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
				}
				else if (this.course.hasElevationData() == false) {
					// Ask the user what to do about the missing height data
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.height_data_missing));
					builder.setNegativeButton(getString(R.string.no), this.noHeightDataListener);
					builder.setPositiveButton(getString(R.string.yes), this.yesHeightDataListener);
					builder.show();
				}
				else {
					showPublishDialog();
				}
			}
			return true;
		// The default case sits before later cases but still catches only unhandled ids, which go
		// to the superclass.
		default:
			break;

		case 4:
			// The confirmation adds a note when the course is shared; the deletion itself happens
			// in deleteConfirmListener.
			String s = getString(R.string.delete) + " " + this.course.getRteName() + "?";
			if (!this.course.getCourseId().equals("")) {
				SharingStore sharingStore = new SharingStore(this);
				if (sharingStore.isShared(this.course.getCourseId())) {
					s = s + "\n" + getString(R.string.keep_on_server);
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(s);
			builder.setNegativeButton(getString(R.string.no), (DialogInterface.OnClickListener)null);
			builder.setPositiveButton(getString(R.string.yes), this.deleteConfirmListener);
			builder.show();
			return true;
			
		case 3:
			// Removal from the server goes through FileDeleteOnServerActivity with item type 8;
			// 219 is set right away, before that activity reports back, and request 50 refreshes
			// this view.
			Intent intent = new Intent(this, FileDeleteOnServerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("itemtype", 8);
			bundle.putString("idcode", this.course.getCourseId());
			bundle.putString("subfolder", "");
			bundle.putBoolean("prompt_user", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, 50);
			setResult(219);
			return true;
			
		case 8:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.share_course_code);
			builder.setNegativeButton(getString(R.string.cancel), (DialogInterface.OnClickListener)null);
			builder.setPositiveButton(getString(R.string.ok), this.shareOkListener);
			String[] sa = new String[] {getString(R.string.qrcode_include)};
			boolean[] ba = new boolean[] {true};
			// Reset before the dialog, so the multi-choice handler starts from the same state each
			// time it opens.
			this.resetFlag = true;
			this.menuTextA = "";
			// The start-position choice is offered only for a visible course with controls; it
			// starts unchecked, while the QR option starts checked.
			if (this.course.getControlCount() > 0 && this.hasRaces == false) {
				// Offer to include the start position
				sa = new String[] {getString(R.string.qrcode_include), getString(R.string.include_start_position)};
				ba = new boolean[] {true, false};
			}
			builder.setMultiChoiceItems(sa, ba, new MultiChoiceClickHandler(this, 0));
			try {
				ImageView imageView = new ImageView(this);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The QR image is a square of a third of the smaller screen side;
				// createScaledBitmap with filter false keeps module edges sharp.
				int widthHeight = Math.min(metrics.widthPixels / 3, metrics.heightPixels / 3);
				// QR code with a link to the course
				MapRenderer mapRenderer = new MapRenderer();
				Bitmap qrCode = mapRenderer.render(this, "https://courses.example/?coursecode=" + this.courseId);
				qrCode = Bitmap.createScaledBitmap(qrCode, widthHeight, widthHeight, false);
				imageView.setImageBitmap(qrCode);
				builder.setView(imageView);
			}
			catch (QrEncodeException e) {
				e.printStackTrace();
			}
			builder.create().show();
			return true;
			
		case 9:
			if (!PremiumStatus.isPremium(this))  {
				intent = new Intent(this, PremiumPresentationActivity.class);
				bundle = new Bundle();
				bundle.putInt("start_image", 3);
				intent.putExtras(bundle);
				startActivityForResult(intent, 64);
				return true;
			}
			if (this.noMapFlag) {
				// Missing map prohibits export
				Toast.makeText(getApplicationContext(), R.string.msg_no_map, Toast.LENGTH_SHORT).show();
				return true;
			}
			else {
				intent = new Intent(this, CourseExportActivity.class);
				bundle = new Bundle();
				bundle.putString("courseid", this.courseId);
				intent.putExtras(bundle);
				startActivityForResult(intent, 60);
			}
			return true;
			
		case 10:
			// Copying needs premium; the typed name is read by CourseCopyListener, which holds the
			// EditText.
			if (!PremiumStatus.isPremium(this))  {
				intent = new Intent(this, PremiumPresentationActivity.class);
				bundle = new Bundle();
				bundle.putInt("start_image", 0);
				intent.putExtras(bundle);
				startActivityForResult(intent, 64);
			}
			else {
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.name_of_copy));
				EditText editText = new EditText(this);
				builder.setView(editText);
				editText.setText(this.course.getRteName());
				CourseCopyListener courseCopyListener = new CourseCopyListener(this, editText);
				builder.setPositiveButton(getString(R.string.ok), courseCopyListener);
				builder.setNegativeButton(getString(R.string.cancel), (DialogInterface.OnClickListener)null);
				builder.show();
			}
			return true;
			
		}
		return super.onOptionsItemSelected(item);
	}

	// Prepare user menu options
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			super.onPrepareOptionsMenu(menu);
			// Groups are set again on every preparation, so visibility follows sharing-state
			// changes without rebuilding the menu.
			menu.setGroupVisible(0, true);
			menu.setGroupVisible(8, true);
			if (this.course.getCourseSource().equals("worldofoleaderboard")) {
				menu.setGroupVisible(1, true);
			} else {
				menu.setGroupVisible(1, false);
			}

			// Remove some menu options for published and downloaded items
			SharingStore sharingStore = new SharingStore(getApplicationContext());
			// Publish (4) and unpublish (5) follow the same three states as the edit buttons:
			// downloaded shows neither, shared only unpublish, local only publish.
			if (sharingStore.isDownloaded(this.course.getCourseId())) {
				menu.setGroupVisible(4, false);
				menu.setGroupVisible(5, false);
			} 
			else if (sharingStore.isShared(this.course.getCourseId())) {
				menu.setGroupVisible(4, false);
				menu.setGroupVisible(5, true);
			} else {
				menu.setGroupVisible(4, true);
				menu.setGroupVisible(5, false);
			}

			// Show map download if the flag is set and the course has a map
			if (this.canPublishMap == true && !this.course.getMap().equals("")) {
				menu.setGroupVisible(7, true);
			} else {
				menu.setGroupVisible(7, false);
			}

			// Course hidden before opening: lock most alternatives
			if (this.hasRaces == true) {
				menu.setGroupVisible(1, false);
				menu.setGroupVisible(2, false);
				menu.setGroupVisible(3, false);
				menu.setGroupVisible(4, false);
				menu.setGroupVisible(5, false);
				menu.setGroupVisible(8, false);
			}
		}
		return true;
	}

	// Process touch on the map view
	@Override
	public final boolean handleTouch(MotionEvent motionEvent) {
		// Open live tracking or the course editor when the map is touched
		if (viewMode == 1) {
			// Only a finger lift in map mode acts, and a hidden course ignores it; the same
			// conditions as the onCreate listener choose live tracking (request 63) over the
			// editor (request 35).
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				
				if (!hasRaces) {
					
					if (this.course.isAllowLiveTracking() && this.liveTrackingAvailable && PremiumStatus.isPremium(this)) {
						
						// Remove live tracking hint
						if (this.showLiveHint) {
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			    			SharedPreferences.Editor editor = preferences.edit();
			    			editor.putBoolean("livetrack_hint_watch", false);
			    			editor.commit();
						}
						
						Intent intent2 = new Intent(this, LivetrackActivity.class);
						Bundle bundle2 = new Bundle();
						bundle2.putString("courseid", this.courseId);
						intent2.putExtras(bundle2);
						startActivityForResult(intent2, 63);
					}
					else {
						Intent intent = new Intent(this, EditCourseActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("courseid", this.courseId);
						intent.putExtras(bundle);
						startActivityForResult(intent, 35);
					}
				}
			}
		}
		// Returns false in every case, so the event is never reported as consumed.
		return false;
	}
	
	/**
	 * No action is taken when results finish loading.
	 */
	@Override
	public final void onResultsLoaded() {
		
	}

    /**
     * Only delegates; no view or bitmap is rebuilt on a configuration change here.
     */
    @Override
	public final void onConfigurationChanged(Configuration configuration)
	{	
		super.onConfigurationChanged(configuration);
	}
}
