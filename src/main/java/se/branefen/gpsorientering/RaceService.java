/*
 * Runs one race as a background service. onStartCommand loads the course, registers for GPS fixes
 * and accelerometer events, and sets up sounds, a foreground notification, a wake lock and
 * text-to-speech; it may also restore a saved ongoing race. Each fix passes through
 * onLocationChanged, which picks the next control, warns near or across walls, arms and triggers
 * automatic punches, logs track points and gives spoken hints. A shake gesture in onSensorChanged
 * gives a manual punch. checkpointReached moves controls from the remaining list to the passed
 * list, records tracks through a RaceRecord and publishes live events. endRace broadcasts the
 * outcome and stops the service.
 */
package se.branefen.gpsorientering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.mapimport.GeoPoint;
import model.LiveEvent;
import app.mapimport.PathUtil;
import app.mapimport.PointPair;
import app.mapimport.PunchLog;
import app.mapimport.Translations;
import notification.NotificationBuilder;
import premium.PremiumStatus;
import util.TextUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

@SuppressWarnings("ALL")
public class RaceService extends Service
  implements LocationListener, SensorEventListener, TextToSpeech.OnInitListener
  {
  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
   * object is alive.
   */
  private static RaceService runningInstance = null;

  /**
   * Controls still to be taken. After each punch the next target is taken from index 0, and the
   * last element is what reapplyLastPunch and phase 4 treat as the finish.
   */
  private Vector checkpointsLeft;
  /**
   * Controls already punched, in punch order. Each one gets a Flags listener built from the manual
   * and forced arguments of its punch.
   */
  private Vector checkpointsPassed;
  /**
   * Every live event of this race, kept so that setLiveTracking and the recovery path can
   * republish the whole history when live tracking is switched on later.
   */
  private Vector liveEvents;
  /**
   * 0 until the first start command, 2 once the course has loaded and fixes may punch, 3 after
   * endRace. Setup runs only while it is 0, and punching needs 2.
   */
  private int state = 0;
  /**
   * Fix time of the last accepted fix, at least 1000 ms after the previous one. elapsedMillis and
   * the punch debounce use it, and checkpointReached may move it forward by a second or back to
   * pausedAtTime.
   */
  private long lastFixTime = 0;
  /**
   * Fix time of the last punch that passed the 3000 ms debounce. Hint delays are measured from it.
   */
  private long lastPunchTime = 0;
  private long lastVoiceTime = 0;
  /**
   * Coordinates of the last accepted fix. They are stored together with the accuracy and altitude
   * so a punch can log a final track point, and isNearCheckpoint measures from them.
   */
  private double lastLat = 0;
  private double lastLon = 0;
  /**
   * Position of the previous fix, updated on every fix even when it was filtered out. It is the
   * start of the movement segment tested against walls and directional punch lines, and 0 means no
   * previous fix.
   */
  private double prevLat = 0;
  private double prevLon = 0;
  private double lastAltitude = 0;
  private int lastAccuracy = 0;
  private long lastTrackTime = 0;
  /**
   * True until the first punch, which starts the race clock, the result record and the hints.
   * While it is true, arming a punch needs autostart enabled and accuracy of 15 or better.
   */
  private boolean notStarted = true;
  private boolean disableAutostart = false;
  private boolean voiceAssistance = false;
  private boolean olSupportPref = false;
  private boolean voiceDistance = false;
  private boolean voiceDrift = false;
  private long trackInterval = 3000;
  private long voiceDriftInterval = 40000;
  /**
   * Time after the last punch before the next spoken hint. Each punch resets it to 20000, and
   * onLocationChanged grows it after each hint.
   */
  private long lastHintDelay = 0;
  private boolean olSupportActive = false;

  /**
   * 1 once at least two controls are passed. 2 after the finish is reached early in a timed course
   * with time left. 4 while finishRace reapplies the last punch. finishRace treats 3 the same as
   * 2, and setPhase lets other classes change it.
   */
  private int phase = 0;
  /**
   * Fix time when the finish was reached early. In phase 4 the final punch and the last record
   * entry use this time instead of the current fix.
   */
  private long pausedAtTime = 0;
  private Course course = null;
  private NotificationManager notificationManager = null;
  private NotificationBuilder notificationBuilder = null;
  private LocationManager locationManager = null;

  /**
   * Wall segments (PointPair) of the course. When this list is non-empty, it drives the proximity
   * hum and the crossing alarm once the race has started.
   */
  private Vector courseLegs;
  private String courseId = "";
  private String username = "";
  private String runnerId = "";
  private String resultFile;
  private ControlMarker currentCheckpoint = null;
  /**
   * Race type read from the course. 2 is timed, with a time limit and a score. Types 1 to 3
   * retarget the closest remaining control. 0 enables the distance and drift prompts.
   */
  private int courseType = 0;
  private int timeLimitMinutes = 45;   // minutes
  /**
   * Next rounded number of minutes to announce. An announcement fires when the real time left
   * falls below this many minutes, and roundMinutes then computes the next threshold.
   */
  private int minutesLeft = 45;  // minutes
  /**
   * Running score for timed courses. Each punched control adds its sequence value, and a manual
   * punch subtracts the course's manual penalty. It is restored from the record when a race is
   * recovered, and getScore subtracts the overtime penalty from it.
   */
  private int penaltySeconds = 0;
  private boolean trackOpen = false;
  /**
   * Set when the runner comes within punch distance. The punch itself then follows by distance or
   * by time since armedTime.
   */
  private boolean punchArmed = false;
  private long armedTime = 0; // time when punchArmed changed state to true
  /**
   * Fix time of the first punch, 0 before it. baseElapsed adds time carried over from a recovered
   * race.
   */
  private long raceStartTime = 0;
  private long baseElapsed = 0;
  /**
   * Last recorded position of a recovered race. When it is non-null, the race resumes through a
   * resume-point control placed there.
   */
  private GeoPoint resumePoint = null;

  /**
   * SoundPool stream of the looping wall hum, 0 when nothing is playing. This lets the hum be
   * adjusted or stopped instead of started again.
   */
  private int warningStreamId = 0;
  /**
   * Set after a crossing alarm and cleared only once every wall is more than 7 m away, so one
   * crossing sounds only once.
   */
  private boolean warningPlayed = false;
  private PowerManager.WakeLock wakeLock = null;
  private RaceRecord raceRecord = null;
  private SensorManager sensorManager;
  private SoundPool soundPool;
  private int punchBeepId, longBeepId, humBeepId, shockBeepId;
  private int mode = 1;
  private TextToSpeech tts;
  private Translations voiceTexts = new Translations();
  /**
   * Told about every fix through onFix and first posted one second after setup. It is stopped in
   * onDestroy.
   */
  private GpsWatchdog watchdog = new GpsWatchdog(this);
  /**
   * Main-thread handler that runs the watchdog. onDestroy removes its pending callbacks.
   */
  Handler handler = new Handler();
  private Vibrator vibrator = null;
  private boolean vibrateOnPunch = false;
  private boolean liveTrackingActive = false;
  private long lastLiveTrackTime = 0;
  /**
   * Minimum milliseconds between live position uploads.
   */
  private long liveTrackInterval = 5000;

  /**
   * Gesture recognizer state shared across accelerometer events. gestureDirection and
   * gestureStartTime track the current flick, the prev fields track the last accepted flick, and
   * the first and second fields hold the two alternating directions of the sequence.
   */
  private int gestureState = 0;
  private int gestureDirection = 0;
  private long gestureStartTime = 0;
  private int prevGestureDirection = 0;
  private long prevGestureTime = 0;
  private int firstGestureDirection = 0;
  private int secondGestureDirection = 0;

  @Override
  public IBinder onBind(Intent intent)
    {
    return null;
    }

  /**
   * Starts with empty lists so that size and emptiness checks in callbacks work before
   * onStartCommand or recovery replaces them with course data.
   */
  public RaceService()
    {
    super();
    checkpointsLeft = new Vector();
    checkpointsPassed = new Vector();
    liveEvents = new Vector();
    courseLegs = new Vector();
    }

  @Override
  public void onCreate()
    {
    // Exposes this object through getInstance from the moment the system creates the service.
    runningInstance = this;
    }

  /**
   * Writes one event under live_tracking/<courseId>/<runnerId>/events/<event time>, so two events
   * with the same time write to the same entry. A punch event stores its control type, name and
   * the manual and forced flags; any other event stores only its type. Nothing is written until
   * both the course id and the runner id are set.
   */
  private void publishLiveEvent(final LiveEvent liveEvent)
    {
    if(courseId.equals(""))
      return;
    if(runnerId.equals(""))
      return;

    // The event time in milliseconds becomes the database key, so events sort by time.
    String time = Long.toString(liveEvent.time);
    DatabaseReference root = FirebaseDatabase.getInstance().getReference();
    DatabaseReference reference;
    if(liveEvent.eventType.equals("punch"))
      {
      HashMap map = new HashMap();
      map.put("eventtype", liveEvent.eventType);
      map.put("cptype", liveEvent.cpType);
      map.put("cpname", liveEvent.cpName);
      map.put("manual", liveEvent.manual);
      map.put("forced", liveEvent.forced);

      reference = root.child("live_tracking");
      reference = reference.child(courseId);
      reference = reference.child(runnerId);
      reference = reference.child("events");
      reference = reference.child(time);
      reference.setValue(map);
      }
    else
      {
      reference = root.child("live_tracking");
      reference = reference.child(courseId);
      reference = reference.child(runnerId);
      reference = reference.child("events");
      reference = reference.child(time);
      reference = reference.child("eventtype");
      reference.setValue(liveEvent.eventType);
      }
    }

  /**
   * Handles a punch of currentCheckpoint, whether automatic, gesture or manual. The order of steps
   * matters: the early-finish test comes before the debounce, the first punch creates the result
   * record before any track is closed, and the passed and remaining lists are updated before the
   * next target is taken from index 0. The method ends the race through endRace at the finish or
   * in phase 4.
   */
  private void checkpointReached(boolean manual, boolean forced)
    {
    // In a timed course, reaching the finish while other controls remain in phase 1 does not end
    // the race if time is left. Instead it beeps, enters phase 2 and keeps the fix time for
    // finishRace. Example: with a 45-minute limit and 30 minutes elapsed, secondsLeft is 2700 -
    // 1800 = 900, so the runner may keep collecting controls.
    if(currentCheckpoint.code.equals("FinishPoint") && courseType == 2 && checkpointsLeft.size() > 1 && phase == 1)
      {
      long secondsLeft = timeLimitMinutes * 60 - elapsedMillis() / 1000;
      if(secondsLeft > 0)
        {
        playLongBeep();
        phase = 2;
        pausedAtTime = lastFixTime;
        logTrackPoint(pausedAtTime, lastLat, lastLon, lastAccuracy, lastAltitude);
        punchArmed = false;
        return; // finish reached with checkpoints left and time remaining
        }
      }

    // Debounce: fixes at 10000 and 12500 ms are only 2500 ms apart, so the second punch is
    // dropped. lastPunchTime is set only after a punch passes, so dropped punches do not extend
    // the window.
    if(lastFixTime - lastPunchTime < 3000)
      {
      return; // Too soon since last punch
      }

    lastPunchTime = lastFixTime; // do this *after* test on time
    // The first spoken hint after this punch comes 20 s later; onLocationChanged lengthens the
    // delay after each hint.
    lastHintDelay = 20000;

    // Phase 4 is set by finishRace. The punch becomes the last remaining control, and the clock is
    // rolled back to pausedAtTime, so time after an early finish does not count.
    if(phase == 4)
      {
      // last checkpoint is finishpoint
      currentCheckpoint = (ControlMarker) checkpointsLeft.lastElement();
      // Insert pause time point in raceRecord
      raceRecord.insertTime(pausedAtTime);
      lastFixTime = pausedAtTime;
      }

    // Update notification bar
    String status = getString(R.string.last_punch) + ": " + currentCheckpoint.title;
    if(!currentCheckpoint.label.equals(""))
      status = new StringBuilder(status).append(" - ").append(currentCheckpoint.label).toString();
    // In timed courses the sequence number is the control's point value: it is shown as "Np" and
    // added to the score. A manual punch also subtracts the course's manual penalty. Resume points
    // add nothing.
    if(courseType == 2 && !currentCheckpoint.code.equals("ResumePoint"))
      {
      status = new StringBuilder(status).append(" (").append(Integer.toString(currentCheckpoint.sequence)).append("p)").toString();
      penaltySeconds += currentCheckpoint.sequence;
      if(manual)
        {
        penaltySeconds -= course.getPenaltyManual();
        }
      }
    notificationBuilder.setContentText(status);
    // 154 is the same id given to startForeground, so this replaces the text of the foreground
    // notification.
    notificationManager.notify(154, notificationBuilder.build());

    // The first punch starts the race clock at this fix, so time before it is never counted.
    if(notStarted)
      {
      notStarted = false;
      lastVoiceTime = lastFixTime;
      raceStartTime = lastFixTime;

      // A recovered race already has a record and a runner id. Otherwise a new id is drawn and a
      // result file is created under the app's files directory. If the directory cannot be
      // created, raceRecord stays null.
      if(raceRecord == null)
        {
        // Start a new race unless an ongoing one was recovered
        runnerId = TextUtil.newId();

        // Initiate race
        File path = getFilesDir();
        if(path.canWrite())
          {
          File result = new File(PathUtil.joinPath(path, "/gpsorienteering/result"));
          boolean e = result.exists();

          if(!e)
            e = result.mkdirs();

          if(e)
            {
            Date date = new Date();
            DateFormat df = new SimpleDateFormat("yyMMdd HHmm");
            StringBuilder name = new StringBuilder().append(course.getRteName()).append(" ").append(df.format(date)).append(" ");
            // The file name is the route name, the date and time as yyMMdd HHmm, and the runner
            // id, ending in .gpx. It replaces the provisional name set in onStartCommand.
            resultFile = TextUtil.join(name, runnerId, ".gpx");

            raceRecord = new RaceRecord();
            raceRecord.startNewRace(this, resultFile, course, date, runnerId, username, olSupportActive);

            raceRecord.setControls(checkpointsPassed, checkpointsLeft);
            }
          }
        }

      // Remembers which course has a running race in shared preferences; endRace clears it.
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor edit = preferences.edit();
      edit.putString("active_race", courseId);
      edit.commit();

      // Registers the runner for live tracking only now, because the runner id has just been
      // created.
      if(liveTrackingActive)
        updateLiveTracking(true);
      }

    LiveEvent liveEvent;
    // The resume event is stamped one second after the fix, which matches the first point of the
    // new track logged below, since a resume point is not a start point.
    if(currentCheckpoint.code.equals("ResumePoint"))
      {
      liveEvent = new LiveEvent("resume", lastFixTime + 1000);
      liveEvents.add(liveEvent);
      }
    else
      {
      liveEvent = new LiveEvent(lastFixTime,
                                currentCheckpoint.code,
                                currentCheckpoint.title,
                                manual,
                                forced);
      liveEvents.add(liveEvent);
      }

    if(liveTrackingActive)
      publishLiveEvent(liveEvent);

    // Reset trigger and gesture states
    punchArmed = false;
    // Clears arming and the gesture sequence, so the next control needs a fresh approach or a full
    // gesture.
    firstGestureDirection = 0;
    secondGestureDirection = 0;
    gestureState = 0;
    prevGestureDirection = 0;

    // Close the open track
    if(trackOpen)
      {
      // In phase 4 lastFixTime already equals pausedAtTime and no extra point is logged, so the
      // track ends where the race was paused.
      if(phase != 4)
        {
        // Normal punch, store final trackpoint
        logTrackPoint(lastFixTime, lastLat, lastLon, lastAccuracy, lastAltitude);
        }
      raceRecord.saveRace(manual, forced, checkpointsPassed, checkpointsLeft);
      trackOpen = false;
      }

    // A resume point is not a real control. It never enters the passed list, and nothing is
    // removed from the remaining list.
    if(!currentCheckpoint.code.equals("ResumePoint"))
      {
      // Flag and move to passed checkpoint-pile
      currentCheckpoint.listener = new Flags(manual, forced);
      checkpointsPassed.add(currentCheckpoint);

      // Remove control from remaining controls
      checkpointsLeft.remove(currentCheckpoint);
      }

    // The phase 4 punch always ends the race as finished, saving the result first.
    if(phase == 4)
      {
      saveRaceState(false);

      endRace(1, true);
      }
    else
      {
      // Check if finish point and last of the *remaining* points
      if(currentCheckpoint.code.equals("FinishPoint"))
        {
        // Reaching the finish outside the early-finish case ends the race: a repeated long beep,
        // the result is saved, then endRace.
        playLongBeep();
        saveRaceState(false);

        endRace(1, true);
        }
      else
        {
        // Every other control continues the race: it beeps, speaks, opens a new track and chooses
        // the next target.
        ControlMarker cp = currentCheckpoint; // alias

        // Get and set SoundPool volume
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep volume is a 0..1 fraction of the music stream, as SoundPool expects. For
        // example, volume 9 of a maximum of 15 plays at 0.6.
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;

        soundPool.play(punchBeepId, volume, volume, 1, 0, 1.0f);

        // The spoken phrase depends on whether this was the start and whether the punch was
        // manual. The numbers index phrases in voiceTexts for the chosen language.
        String say = voiceTexts.getText(0) + ", " + cp.title;
        if(cp.code.equals("StartPoint"))
          say = manual ? voiceTexts.getText(3) : voiceTexts.getText(2);
        else if(manual)
          say = voiceTexts.getText(1) + ", " + cp.title;

        if(voiceAssistance)
          {
          tts.playSilence(600, TextToSpeech.QUEUE_ADD, null);
          tts.speak(say, TextToSpeech.QUEUE_ADD, null);

          // Only controls with a non-zero sequence value get their value spoken after a short
          // pause.
          if(cp.sequence != 0)
            {
            tts.playSilence(200, TextToSpeech.QUEUE_ADD, null);
            tts.speak(Integer.toString(cp.sequence) + " " + voiceTexts.getText(4), TextToSpeech.QUEUE_ADD, null);
            }
          }
        // Start a new track
        trackOpen = true;
        // A new track opens right after every punch, so each leg is stored as its own track in the
        // record.
        raceRecord.startTrack();
        if(currentCheckpoint.code.equals("ResumePoint") && forced)
          raceRecord.markForcedResume();

        // Set time to one second in future, makes display much nicer
        if(!currentCheckpoint.code.equals("StartPoint"))
          lastFixTime += 1000;
        // Every control except the start shifts lastFixTime one second forward. The new track's
        // first point therefore does not share its time with the closing point of the previous
        // track.
        logTrackPoint(lastFixTime, lastLat, lastLon, lastAccuracy, lastAltitude);

        // Notify listeners about the next control point
        Intent broadcastIntent = new Intent("se.branefen.gpsorientering.raceservice");
        broadcastIntent.putExtra("event", "NEXT_CONTROL_POINT");
        sendBroadcast(broadcastIntent);

        // The next target is the first remaining control. For course types 1 to 3
        // onLocationChanged may replace it with the closest one.
        currentCheckpoint = (ControlMarker) checkpointsLeft.get(0);
        // Phase 1 begins once at least two controls are passed. The early-finish test at the top
        // of this method depends on it.
        if(checkpointsPassed.size() > 1)
          phase = 1;
        }
      }
    if(vibrateOnPunch)
      {
      // Android vibration patterns alternate off and on times: wait 300 ms, vibrate 500, pause
      // 500, vibrate 500. The -1 means no repeat.
      long[] pattern = new long[] {300, 500, 500, 500};
      vibrator.vibrate(pattern, -1);
      }
    }

  /**
   * Converts the milliseconds left into whole minutes, rounded downward. A positive value loses 1
   * ms first, so 2700000 gives 44 instead of 45. Zero or negative values drop one more minute: 0
   * gives -1 and -30000 gives -90001 / 60000 = -1. Results above 60 are then rounded down to tens,
   * and results above 5 to fives. So 73 becomes 70, 44 becomes 40, and 5 stays 5.
   */
  private int roundMinutes(long msleft)
    {
    int minsleft;
    if(msleft > 0)
      minsleft = (int)(--msleft / 60000);
    else
      minsleft = (int)((--msleft - 60000) / 60000);

    // Round to approx intervals
    if(minsleft > 60)
      minsleft = (minsleft / 10) * 10;
    else if(minsleft > 5)
      minsleft = (minsleft / 5) * 5;

    return minsleft;
    }

  /**
   * Finalizes the result through raceRecord with the given stopped flag and builds a ResultCache
   * for the result file. It also sets check_user_registered in preferences.
   */
  private void saveRaceState(boolean stopped)
    {
    raceRecord.finishRace(this, courseId, stopped, checkpointsPassed, checkpointsLeft);

    new ResultCache(this, resultFile);

    // Also, we immediately mark the user as registered
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Writes the preference synchronously with commit, so the flag is stored before the service
    // stops.
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("check_user_registered", true);
    edit.commit();
    }

  /**
   * Queues a phrase after anything already being spoken, followed by a half-second silence.
   * Nothing happens if text-to-speech was never created.
   */
  static void announcePaused(RaceService service)
    {
    if(service.tts != null)
      {
      service.tts.speak(service.voiceTexts.getText(30), TextToSpeech.QUEUE_ADD, null);
      service.tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
      }
    }

  static void announceResumed(RaceService service)
    {
    if(service.tts != null)
      {
      service.tts.speak(service.voiceTexts.getText(31), TextToSpeech.QUEUE_ADD, null);
      service.tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
      }
    }

  /**
   * With true, adds the runner under live_tracking/<courseId>/runners and stores the display name
   * under the runner's own node. With false, removes that runner entry and the last uploaded
   * position; the events stay. Both need non-empty course and runner ids.
   */
  private void updateLiveTracking(boolean update)
    {
    DatabaseReference root = FirebaseDatabase.getInstance().getReference();

    if(courseId.equals(""))
      return;
    if(runnerId.equals(""))
      return;

    DatabaseReference reference;
    if(update)
      {
      reference = root.child("live_tracking");
      reference = reference.child(courseId);
      reference = reference.child("runners");
      reference = reference.child(runnerId);
      reference.setValue(username);

      reference = root.child("live_tracking");
      reference = reference.child(courseId);
      reference = reference.child(runnerId);
      reference = reference.child("name");
      reference.setValue(username);
      }
    else
      {
      reference = root.child("live_tracking");
      reference = reference.child(courseId);
      reference = reference.child("runners");
      reference = reference.child(runnerId);
      reference.setValue(null);

      reference = root.child("live_tracking");
      reference = reference.child(courseId);
      reference = reference.child(runnerId);
      reference = reference.child("position");
      reference.setValue(null);
      }
    }

  /**
   * Solves wa + kw*uw = pa + kp*up, where uw and up are unit vectors, so kw and kp are distances
   * along each segment. The segments intersect when both distances lie strictly between 0 and the
   * segment length. Example: a wall from (0,0) to (2,0) and a path from (1,-1) to (1,1) give kp =
   * 1 and kw = (0 + 1) / 1 = 1, both inside lengths of 2, so the result is true. Touching an
   * endpoint exactly does not count.
   */
  private boolean segmentsIntersect(double wa_x, double wa_y, double wb_x, double wb_y,
                                    double pa_x, double pa_y, double pb_x, double pb_y
                                    )
    /*
    Check whether segments tested intersect
    Typically wall and segments from previous to current position
    */
    {
    // Get unit vector for first segment
    double vwx = wb_x - wa_x;
    double vwy = wb_y - wa_y;
    double vw_angle = Math.atan2(vwy, vwx);
    double uw_y = Math.sin(vw_angle);
    double uw_x = Math.cos(vw_angle);

    // Get unit vector for second segment
    double vpx = pb_x - pa_x;
    double vpy = pb_y - pa_y;
    double vp_angle = Math.atan2(vpy, vpx);
    double up_y = Math.sin(vp_angle);
    double up_x = Math.cos(vp_angle);

    // Get lengths
    double lw = Math.sqrt(vwx * vwx + vwy * vwy);
    double lp = Math.sqrt(vpx * vpx + vpy * vpy);

    // If parallel, no intersection
    if(vw_angle == vp_angle)
      return false;

    // We have two parameterized equations
    // wall = wa + kw * uw
    // segment = pa + kp * up
    double dx = pa_x - wa_x;
    double dy = pa_y - wa_y;

    // Calculate kw and kp
    double kp = ((uw_y * dx) - (uw_x * dy)) /
      ((up_y * uw_x) - (uw_y * up_x));
    double kw;
    // Solving for kw divides by a component of the wall direction. For a nearly horizontal wall
    // uw_y is close to zero, so the x equation is used instead.
    if(Math.abs(uw_y) < 0.0001)
      kw = (up_x * kp + dx) / uw_x;
    else
      kw = (up_y * kp + dy) / uw_y;

    // If both lengths positive and shorter than actual segment there is intersection
    if(kw > 0 && kp > 0)
      if(kw < lw && kp < lp)
        return true;

    return false;
    }

  /**
   * Initializes the race only while state is 0, so a repeated start command skips setup. The
   * course id is read from the "courseid" extra only when none is set yet. A missing intent,
   * bundle or key is logged, and setup continues with an empty id. The check for an ongoing race
   * and the broadcast run on every start command.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    if(state == 0)
      {
      if(courseId.equals(""))
        {
        if(intent != null)
          {
          Bundle extras = intent.getExtras();
          if(extras != null)
            {
            if(extras.containsKey("courseid"))
              {
              this.courseId = extras.getString("courseid");
              if(this.courseId.equals(""))
                {
                TextUtil.log(this, "RaceService", "initCourseId", "courseid empty");
                }
              }
            else
              {
              TextUtil.log(this, "RaceService", "initCourseId", "no courseid in bundle");
              }
            }
          else
            {
            TextUtil.log(this, "RaceService", "initCourseId", "bundle = null");
            }
          }
        else
          {
          TextUtil.log(this, "RaceService", "initCourseId", "intent = null");
          }
        }

      locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      // Minimum time 0 and distance 0 ask for every GPS fix. onLocationChanged applies its own
      // one-second filter for punching and logging.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

      // Setup SoundPool for punch beep
      int maxStreams = 2;
      // Two streams let the looping wall hum play alongside one beep. Before Lollipop the older
      // constructor is used, with the music stream.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        SoundPool.Builder b = new SoundPool.Builder();
        b.setMaxStreams(maxStreams);
        soundPool = b.build();
        }
      else
        {
        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
      punchBeepId = soundPool.load(this, R.raw.punchbeep, 1);
      longBeepId = soundPool.load(this, R.raw.longbeep, 1);
      humBeepId = soundPool.load(this, R.raw.humming, 1);
      shockBeepId = soundPool.load(this, R.raw.electricshock, 1);

      // If building or reading the course throws, success stays false, state stays 0 and no
      // current control is assigned. If loadFromFile only returns false, that is logged and the
      // course values are read anyway.
      boolean success = false;
      try
        {
        course = new Course(this.courseId);
        if(!course.loadFromFile(this))
          {
          TextUtil.log(this, "RaceService", "openCourse, loadCourse failed", this.courseId);
          }
        courseType = course.getRaceType();
        // A timed course sets the first announcement threshold. For example, a 45-minute limit
        // gives roundMinutes(2700000) = 44, rounded down to 40.
        if(courseType == 2)
          {
          timeLimitMinutes = course.getRaceTimeLimit();
          minutesLeft = roundMinutes(timeLimitMinutes * 60000L);
          }
        checkpointsLeft = course.getControls();
        courseLegs = course.getWalls();
        success = true;
        }
      catch(Exception e)
        {
        e.getMessage();
        success = false;
        }

      if(success == true)
        {
        state = 2;
        // An empty course gets a placeholder control at 0,0. The coordinate checks in
        // onLocationChanged then never punch it.
        if(checkpointsLeft.isEmpty())
          {
          TextUtil.log(this, "RaceService", "checkpointsLeft is empty", this.courseId);
          currentCheckpoint = new ControlMarker("Error", "Error", 0, 0);
          }
        else
          {
          currentCheckpoint = (ControlMarker) checkpointsLeft.get(0);
          }
        }
      else
        {
        TextUtil.log(this, "RaceService", "onStartCommand failed openCourse", this.courseId);
        }

      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      // Android O and later need a notification channel before the foreground notification can be
      // posted. Low importance keeps it silent.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        String channelId = "se.branefen.gpsorienteering";
        CharSequence channelName = "GpsOrienteeringService";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
        }

      new Intent(this, RaceService.class);

      NotificationBuilder builder = new NotificationBuilder(this, "se.branefen.gpsorienteering");
      builder.setSmallIcon(R.drawable.notification_silhouette);
      builder.setContentTitle(this.course.getRteName());
      builder.setContentText(this.getString(R.string.notificationTextDefault));
      builder.applyServiceFlags();
      builder.applyServiceDefaults();
      notificationBuilder = builder;
      Notification notification = builder.build();
      // Only on Android O and later is the service promoted to the foreground. The notification id
      // 154 is reused for later status updates.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        startForeground(154, notification);
        }

      // Initiate race
      Date date = new Date();
      DateFormat df = new SimpleDateFormat("yyMMdd HHmm");
      // This file name is provisional. The first punch replaces it with a name that also carries
      // the runner id.
      resultFile = course.getRteName() + " " + df.format(date) + ".gpx";

      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      Sensor mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      // The accelerometer feeds the punch gesture recognizer at UI rate. It is unregistered in
      // onDestroy.
      sensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RaceService:GpsOrientering");
      // A partial wake lock keeps the CPU running for GPS handling while the screen is off. It is
      // released in onDestroy.
      wakeLock.acquire();

      SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      disableAutostart = sPrefs.getBoolean("disable_autostart", false);
      username = sPrefs.getString("username", "");
      voiceAssistance = sPrefs.getBoolean("voice_assistance", false);
      olSupportActive = sPrefs.getBoolean("ol_support_active", false);
      boolean liveTracking = sPrefs.getBoolean("live_tracking_active", false);
      // setLiveTracking also writes the value back to preferences. At this point no live events or
      // runner id exist yet, unless recovery follows.
      setLiveTracking(liveTracking);

      loadPreferences();

      // Initializes TextToSpeech
      tts = new TextToSpeech(this, this);

      // Start watchdog
      handler.postDelayed(watchdog, 1000);

      // Initialize vibrator
      vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      // Vibrating on a punch needs both the preference and a device that reports a vibrator.
      boolean vibrate = sPrefs.getBoolean("vibrate", false);
      if(vibrator != null)
        {
        if(vibrator.hasVibrator() && vibrate)
          vibrateOnPunch = true;
        else
          vibrateOnPunch = false;
        }
      else
        {
        vibrateOnPunch = false;
        }
      }

    // Check for ongoing race
    if(PremiumStatus.hasOngoingRace(this, courseId))
      {
      // Recover state from saved state
      raceRecord = new RaceRecord();
      // Restores an ongoing race saved for this course. The record supplies the result file name,
      // the runner id, whether support was used, the two control lists, the elapsed time, the last
      // position and the score.
      raceRecord.loadOngoing(this, course);

      resultFile = raceRecord.getFileName();
      runnerId = raceRecord.getResultId();
      olSupportActive = raceRecord.isUsedSupport();
      checkpointsLeft = raceRecord.getExtraControls();
      checkpointsPassed = raceRecord.getControls();
      baseElapsed = raceRecord.getElapsedTime();
      resumePoint = raceRecord.getLastPosition();
      penaltySeconds = raceRecord.getRequiredControls();

      // Load events
      liveEvents = new Vector();
      // Rebuilds the event list from the recorded tracks. The first track yields the start punch
      // at its first point. A track marked gpsLost yields a pause at its last point, and the next
      // track begins with a resume. Every other track ends with the next passed control at its
      // last point. Example: tracks normal, lost, normal with passed start, A, B give start, A,
      // pause, resume, B.
      PunchLog punchLog;
      ControlMarker cp;
      LiveEvent liveEvent;
      int track = 0;
      boolean lost = false;
      Iterator it = raceRecord.getTracks().iterator();
      while(it.hasNext())
        {
        punchLog = (PunchLog) it.next();

        // Startpoint is taken from the first track
        if(track == 0)
          {
          cp = (ControlMarker) checkpointsPassed.elementAt(track);
          liveEvent = new LiveEvent(punchLog.punches.firstElement().time,
                                    cp.code,
                                    cp.title,
                                    cp.listener == null ? false : cp.listener.flagX,
                                    cp.listener == null ? false : cp.listener.flagY);
          liveEvents.add(liveEvent);
          ++track;
          }

        if(lost)
          {
          lost = false;
          liveEvent = new LiveEvent("resume", punchLog.punches.firstElement().time);
          liveEvents.add(liveEvent);
          }
        if(punchLog.gpsLost)
          {
          lost = true;
          liveEvent = new LiveEvent("pause", punchLog.punches.lastElement().time);
          liveEvents.add(liveEvent);
          continue;
          }

        if(checkpointsPassed.size() > track)
          {
          cp = (ControlMarker) checkpointsPassed.elementAt(track);
          liveEvent = new LiveEvent(punchLog.punches.lastElement().time,
                                    cp.code,
                                    cp.title,
                                    cp.listener == null ? false : cp.listener.flagX,
                                    cp.listener == null ? false : cp.listener.flagY);
          liveEvents.add(liveEvent);
          ++track;
          }
        }

      if(liveTrackingActive)
        {
        Iterator iterator = liveEvents.iterator();
        while(iterator.hasNext())
          {
          LiveEvent event = (LiveEvent) iterator.next();
          publishLiveEvent(event);
          }
        }

      // GPS was lost when race was saved
      if(resumePoint != null)
        {
        // When a last position exists, the race continues through a resume-point control at that
        // spot. onLocationChanged does not retarget while it is current, so it must be punched
        // first.
        currentCheckpoint = new ControlMarker(getString(R.string.resume_point),
                                              "ResumePoint",
                                              resumePoint.latitude,
                                              resumePoint.longitude);
        }
      else
        {
        // Without a last position, the recovered state is dropped and the saved state file is
        // deleted. The race then starts fresh at the first punch.
        raceRecord = null;
        resultFile = "";
        runnerId = "";
        olSupportActive = false;
        checkpointsLeft = new Vector();
        checkpointsPassed = new Vector();
        baseElapsed = 0;
        penaltySeconds = 0;

        // Remove state file
        File onGoingDir = new File(getFilesDir() + "/gpsorienteering/ongoing_races/" + courseId);
        String ongoingFileName = PremiumStatus.ongoingFileName(this, courseId);
        File ongoingFile = new File(onGoingDir, ongoingFileName);
        ongoingFile.delete();
        }
      }

    // Notify listeners about the next control point
    Intent broadcastIntent = new Intent("se.branefen.gpsorientering.raceservice");
    // Tells listeners to refresh the next-control display, both after setup and after recovery.
    broadcastIntent.putExtra("event", "NEXT_CONTROL_POINT");
    sendBroadcast(broadcastIntent);

    // We want this service to continue running until it is explicitly
    // stopped, so return sticky.
    return Service.START_STICKY;
    }

  /**
   * Starts in US English. It switches to the device locale only when the engine supports that
   * locale (availability codes are negative when it does not) and voiceTexts has phrases for the
   * language. If the engine fails to start, voice assistance is turned off both in memory and in
   * preferences.
   */
  @Override
  public void onInit(int status)
    {
    if(status == TextToSpeech.SUCCESS)
      {
      tts.setLanguage(Locale.US);
      Locale locale = Locale.getDefault();
      String language = locale.getLanguage();
      int available = tts.isLanguageAvailable(locale);
      if(available >= 0)
        {
        // Languages with translated voice texts
        if(language.equals("sv") || language.equals("es") || language.equals("fr") || language.equals("de")
           || language.equals("pl") || language.equals("it") || language.equals("pt")
           || language.equals("cs") || language.equals("nb") || language.equals("da"))
          {
          tts.setLanguage(locale);
          voiceTexts.setLanguage(locale.getLanguage());
          }
        }
      }
    else
      {
      voiceAssistance = false;
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor edit = preferences.edit();
      edit.putBoolean("voice_assistance", false);
      edit.commit();
      }
    }

  /**
   * A loop value of 3 repeats the sound three times, so the long beep plays four times in all at
   * the music stream's relative volume.
   */
  private void playLongBeep()
    {
    // Play long beep, repeated
    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    float volume = actualVolume / maxVolume;

    // Priority 1 and rate 1.0 match the punch beep.
    soundPool.play(longBeepId, volume, volume, 1, 3, 1.0f);
    }

  /**
   * Speaks the distance and compass direction from the fix to the current control. posX holds
   * latitude and posY longitude, here and throughout. distanceBetween fills index 0 with metres
   * and index 1 with the initial bearing in degrees.
   */
  private void speakDistance(Location currentLocation)
    {
    ControlMarker checkpoint = currentCheckpoint;

    // Get distance
    float[] distances = new float[2];
    Location.distanceBetween(currentLocation.getLatitude(),
                             currentLocation.getLongitude(),
                             checkpoint.posX,
                             checkpoint.posY,
                             distances);

    // Round to nearest 10 m
    int distance = ((int)distances[0] + 5) / 10 * 10;

    // Get direction
    int course = (int)distances[1];
    // Negative bearings are mapped onto 0..360 and split into eight 45-degree sectors centred on
    // 0, 45, ..., 315 degrees, with both sides of 0 sharing one phrase. For example, -100 becomes
    // 260 and falls in the 248..292 sector. Distance is rounded to the nearest 10 m: 147 m gives
    // 150 and 144 m gives 140. At 10 m or less the direction is left out.
    course = course < 0 ? 360 + course : course;
    String say;
    if(course < 23)
      say = voiceTexts.getText(11);
    else if(course < 68)
      say = voiceTexts.getText(12);
    else if(course < 113)
      say = voiceTexts.getText(13);
    else if(course < 158)
      say = voiceTexts.getText(14);
    else if(course < 203)
      say = voiceTexts.getText(15);
    else if(course < 248)
      say = voiceTexts.getText(16);
    else if(course < 293)
      say = voiceTexts.getText(17);
    else if(course < 338)
      say = voiceTexts.getText(18);
    else
      say = voiceTexts.getText(11);

    // Do not give direction if near
    say = distance <= 10 ? "" : say;

    // Compose text message
    say = voiceTexts.getText(19) + " " + Integer.toString(distance) + " " + voiceTexts.getText(20) + ", " + say;

    tts.speak(say, TextToSpeech.QUEUE_ADD, null);
    tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
    }

  /**
   * Tells the runner how far they are off the leg from the last punched control to the current
   * one. The three points are turned into earth-centred coordinates on a 6371000 m sphere, and the
   * position is projected onto the leg. Depending on the case, it speaks a phrase for being beyond
   * either end by more than 30 m, the distance and side when more than 15 m off the line, or an
   * on-track phrase.
   */
  private void speakDrift(Location currentLocation)
    {
    // Create vectors from previous checkpoint to next control, and to position
    ControlMarker checkpoint1 = (ControlMarker) checkpointsPassed.lastElement();
    ControlMarker checkpoint2 = currentCheckpoint;

    // Calculate cartesian coordinates of first and second checkpoints
    double l1 = checkpoint1.posX * Math.PI / 180.0;
    // l is latitude and n is longitude in radians. The x, y, z formulas place each point on the
    // sphere, so plain vector maths works in metres.
    double n1 = checkpoint1.posY * Math.PI / 180.0;
    double x1 = 6371000.0 * Math.cos(l1) * Math.sin(n1);
    double y1 = 6371000.0 * Math.cos(l1) * Math.cos(n1);
    double z1 = 6371000.0 * Math.sin(l1);
    double l2 = checkpoint2.posX * Math.PI / 180.0;
    double n2 = checkpoint2.posY * Math.PI / 180.0;
    double x2 = 6371000.0 * Math.cos(l2) * Math.sin(n2);
    double y2 = 6371000.0 * Math.cos(l2) * Math.cos(n2);
    double z2 = 6371000.0 * Math.sin(l2);

    // Calculate cartesian coordinates of the current position
    double l3 = currentLocation.getLatitude() * Math.PI / 180.0;
    double n3 = currentLocation.getLongitude() * Math.PI / 180.0;
    double x3 = 6371000.0 * Math.cos(l3) * Math.sin(n3);
    double y3 = 6371000.0 * Math.cos(l3) * Math.cos(n3);
    double z3 = 6371000.0 * Math.sin(l3);

    // Translate leg and position relative to the first checkpoint
    double vx = x2 - x1;
    double vy = y2 - y1;
    double vz = z2 - z1;
    double px = x3 - x1;
    double py = y3 - y1;
    double pz = z3 - z1;

    // Project position onto the leg, t is the fraction of the leg, typically 0-1
    double t = (vx * px + vy * py + vz * pz) / (vx * vx + vy * vy + vz * vz);
    // t is the fraction of the leg reached. For example, t = 0.5 means the position projects onto
    // the leg's midpoint.
    double projX = vx * t;
    double projY = vy * t;
    double projZ = vz * t;

    boolean message = false;
    String say = "";

    // Check if we are beyond either end of the leg by more than 30 m
    if(t > 1)
      {
      // Past the end (t > 1), this is the vector from the current control to the projection. A
      // squared length above 900 means more than 30 m beyond it.
      double x5 = projX - vx;
      double y5 = projY - vy;
      double z5 = projZ - vz;
      if(x5 * x5 + y5 * y5 + z5 * z5 > 900)
        {
        say = voiceTexts.getText(21);
        message = true;
        }
      }
    else if(t < 0)
      {
      // Before the start (t < 0), the projection's own length is its distance behind the previous
      // control, checked against 30 m the same way.
      if(projX * projX + projY * projY + projZ * projZ > 900)
        {
        say = voiceTexts.getText(22);
        message = true;
        }
      }

    if(!message)
      {
      // Distance from the projection to the actual position
      double x4 = px - projX;
      double y4 = py - projY;
      double z4 = pz - projZ;
      int distance = (int) Math.sqrt(x4 * x4 + y4 * y4 + z4 * z4);

      // The side comes from the sign of the bearing to the position minus the bearing of the leg,
      // wrapped into -180..180. For example, 170 for the leg and -175 for the position give -345,
      // which becomes +15, a positive side.
      if(distance > 15)
        {
        //  Calculate bearings
        float[] distances = new float[2];
        float bearing1 = 0;
        float bearing2 = 0;
        Location.distanceBetween(checkpoint1.posX, checkpoint1.posY, checkpoint2.posX, checkpoint2.posY, distances);
        bearing1 = distances[1];
        Location.distanceBetween(checkpoint1.posX, checkpoint1.posY, currentLocation.getLatitude(), currentLocation.getLongitude(), distances);
        bearing2 = distances[1];
        float bearing = bearing2 - bearing1;
        // Normalize to -180..180
        bearing = bearing < -180 ? 360 + bearing : bearing;
        bearing = bearing > 180 ? bearing - 360 : bearing;

        // Compose text
        String plusMinus = voiceTexts.getText(23);
        // A positive difference picks one side phrase, and zero or negative picks the other.
        plusMinus = bearing > 0 ? voiceTexts.getText(24) : plusMinus;
        say = voiceTexts.getText(25) + " " + Integer.toString(distance) + " " + voiceTexts.getText(20);
        say += " " + plusMinus;
        message = true;
        }
      }

    if(!message)
      say = voiceTexts.getText(26);

    tts.speak(say, TextToSpeech.QUEUE_ADD, null);
    }

  /**
   * Recognizes a punch gesture. A reading above 8 m/s² on exactly one axis, held for more than 350
   * ms (timestamps are in nanoseconds), is one flick in that direction. Flicks must alternate
   * first, second, first, second, first, with steps three to five each starting within 4.5 s of
   * the previous flick. The fifth flick punches manually if gesture punching is enabled and the
   * runner is within 50 m of the current control.
   */
  @Override
  public void onSensorChanged(final SensorEvent sensorEvent)
    {
    if(sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
      return;

    // Detect which axes exceed the threshold
    boolean t1 = Math.abs(sensorEvent.values[0]) > 8.0f;
    // The threshold is applied to each axis separately.
    boolean t2 = Math.abs(sensorEvent.values[1]) > 8.0f;
    boolean t3 = Math.abs(sensorEvent.values[2]) > 8.0f;

    // Check which direction, only a single axis counts
    int direction = 0;
    // Two or three axes over the threshold at once count as direction 0, the same as none.
    direction = t1 && !t2 && !t3 ? 1 : direction;
    direction = !t1 && t2 && !t3 ? 2 : direction;
    direction = !t1 && !t2 && t3 ? 3 : direction;

    // When starting or changing direction, store direction and restart
    if(direction != gestureDirection || direction == 0)
      {
      // Any change, including dropping to no axis, restarts the timer, so only a steady
      // single-axis reading builds up the 350 ms.
      gestureStartTime = sensorEvent.timestamp;
      gestureDirection = direction;
      }
    // Do nothing until the flick has lasted long enough
    if(sensorEvent.timestamp - gestureStartTime <= 350000000)
      return;

    // We have been in same flick-state for at least minimum time
    // Ignore no-gesture
    if(gestureDirection == 0)
      return;

    // Check if pause between this gesture and previous
    boolean timedOut = false;
    // The gap is measured from the start of the previous accepted flick. Past 4.5 s, steps three
    // to five fail and the sequence resets.
    if(sensorEvent.timestamp - prevGestureTime > 4500000000L)
      {
      timedOut = true;
      }

    // Do not process repeats of same gesture
    if(gestureDirection == prevGestureDirection)
      {
      // Gravity alone exceeds 8 m/s² on whichever axis points up, so a phone held still reports a
      // direction. Skipping repeats keeps such a steady reading from advancing the sequence.
      return;
      }

    // Expected sequence: first, second, first, second, first
    boolean reset = true;
    // The states are 0, 1, 3, 5 and 7. Any step that does not match its expected direction, or
    // that times out, leaves reset true and clears the sequence. The flick that broke it is
    // discarded rather than starting a new sequence.
    switch(gestureState)
      {
      case 0:
        // Initial state
        firstGestureDirection = gestureDirection;
        secondGestureDirection = 0;
        gestureState = 1;
        reset = false;
        break;

      case 1:
        // The second flick needs no timeout check. Any direction other than the first is accepted,
        // because repeats were already filtered out.
        secondGestureDirection = gestureDirection;
        gestureState = 3;
        reset = false;
        break;

      case 3:
        // Steps three and five repeat the first direction, and step four repeats the second.
        if(!timedOut &&
           gestureDirection == firstGestureDirection)
          {
          gestureState = 5;
          reset = false;
          }
        break;

      case 5:
        if(!timedOut &&
           gestureDirection == secondGestureDirection)
          {
          gestureState = 7;
          reset = false;
          }
        break;

      case 7:
        // If punch gesture is correct
        if(!timedOut &&
           gestureDirection == firstGestureDirection)
          {
          // After the fifth flick reset stays true, so the sequence starts over whether or not a
          // punch happened.
          if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_gesture_punch", true))
            {
            if(isNearCheckpoint(currentCheckpoint))
              checkpointReached(true, false);
            }
          }
        break;

      default:
        reset = false;
        break;
      }

    // The time stored is the flick's start, which the 4.5 s timeout compares against.
    prevGestureDirection = gestureDirection;
    prevGestureTime = gestureStartTime;

    // Clearing the direction forces the next flick to build up its full 350 ms again.
    gestureDirection = 0;
    gestureStartTime = sensorEvent.timestamp;

    if(reset == true)
      {
      firstGestureDirection = 0;
      secondGestureDirection = 0;
      gestureState = 0;
      prevGestureDirection = 0;
      }
    }

  @Override
  public void onAccuracyChanged(final Sensor sensor, int i)
    {
    }

  /**
   * Handles every GPS fix. It announces time left on timed courses and retargets to the closest
   * control. After the start it also drives the wall hum and crossing alarm. While state is 2 and
   * coordinates are known, it logs the track, arms and triggers punches, speaks hints and support
   * prompts, and uploads the live position. The previous-position fields are updated last, so the
   * crossing tests see the segment from the last fix to this one.
   */
  @Override
  public void onLocationChanged(Location location)
    {
    // Get location data
    double lat = location.getLatitude();
    double lon = location.getLongitude();
    int accuracy = (int) location.getAccuracy();
    long time = location.getTime();
    double alt = location.getAltitude();

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The punch distance comes from a preference, by default 15 m. It is raised to the fix
    // accuracy and capped at 25 m: preference 15 with accuracy 20 gives 20, accuracy 40 gives 25,
    // and preference 10 with accuracy 5 stays 10.
    String getString = preferences.getString("normal_punch_distance", Integer.toString(15));
    int punchDistance = Integer.parseInt(getString);

    punchDistance = Math.max(punchDistance, accuracy); // Adapt to accuracy
    punchDistance = Math.min(25, punchDistance); // Maximum 25 m

    // gps fix received, notify watchdog
    watchdog.onFix();

    // Update minutes left
    if(courseType == 2)
      {
      // Announcements need voice assistance and a started clock.
      if(voiceAssistance && elapsedMillis() > 0)
        {
        long msLeft = timeLimitMinutes * 60000L - elapsedMillis();
        // When the time left falls below the current threshold, the threshold value is spoken and
        // the next one is computed. With a 45-minute limit, 40 is spoken once under 40 minutes
        // remain. Then msLeft of 2399000 gives 39, rounded to 35. Values of 0 and below speak the
        // over-time phrases.
        if(msLeft < minutesLeft * 60000L)
          {
          if(minutesLeft > 1)
            tts.speak(voiceTexts.getText(5) + " " + Integer.toString(minutesLeft) + " " + voiceTexts.getText(6), TextToSpeech.QUEUE_ADD, null);
          else if(minutesLeft == 1)
            tts.speak(voiceTexts.getText(7), TextToSpeech.QUEUE_ADD, null);
          else if(minutesLeft == 0)
            tts.speak(voiceTexts.getText(8), TextToSpeech.QUEUE_ADD, null);
          else if(minutesLeft == -1)
            tts.speak(voiceTexts.getText(10), TextToSpeech.QUEUE_ADD, null);
          else
            tts.speak(voiceTexts.getText(9) + " " + Integer.toString(-minutesLeft) + " " + voiceTexts.getText(6), TextToSpeech.QUEUE_ADD, null);

          // The next threshold comes from the actual time left, so a fix arriving late skips
          // values instead of speaking a backlog.
          minutesLeft = roundMinutes(msLeft);
          }
        }
      }

    // Pick the closest remaining control as next control
    if(courseType == 1 ||
       courseType == 2 ||
       courseType == 3)
      {
      // Retargeting is skipped while the current control is the start or a resume point, so those
      // must be punched first.
      if(!currentCheckpoint.code.equals("StartPoint") && !currentCheckpoint.code.equals("ResumePoint"))
        {
        ControlMarker closestControl = null;
        // If reaching finish, directly sets next control to finish

        if(checkpointsLeft.size() == 1)
          {
          closestControl = (ControlMarker) checkpointsLeft.get(0);
          }
        else
          {
          // Check all points except the finish point, unless the finish may be taken
          int size = checkpointsLeft.size() - 1;
          // The finish, the last element, is left out of the search unless it is the only control
          // left. It is included in type 3 once the last passed index reaches the course's
          // required count, and in type 2 during phase 1.
          if(courseType == 3 && getLastIndex() >= course.getRequiredNbCp())
            size++;
          if(courseType == 2 && phase == 1)
            size++;

          // A start value of 100000000 m is larger than any real distance, so the first valid
          // control always becomes the closest. Fixes at 0,0 leave closestControl null and the
          // target unchanged.
          int minsize = 100000000;
          for(int i = 0; i < size; i++)
            {
            ControlMarker checkpoint = (ControlMarker) checkpointsLeft.get(i);
            double checkpointLatitude = checkpoint.posX;
            double checkpointLongitude = checkpoint.posY;

            if(lat != 0 && lon != 0)
              {
              float[] distances = new float[2];
              Location.distanceBetween(lat, lon, checkpointLatitude, checkpointLongitude, distances);
              int dist = (int) distances[0];

              if(dist < minsize)
                {
                minsize = dist;
                closestControl = checkpoint;
                }
              }
            }
          }

        // Change next point based on closest
        if(closestControl != null)
          if(currentCheckpoint.title != closestControl.title)
            currentCheckpoint = closestControl;
        }
      }

    // Measure distance to the closest point on any wall
    float minDistToWall = 1000000;
    if(courseLegs.size() > 0 && !notStarted)
      {
      Iterator it = courseLegs.iterator();
      while(it.hasNext())
        {
        PointPair wall = (PointPair) it.next();

        // Find closest point on wall
        GeoPoint splitPoint;
        GeoPoint wallStart = wall.getFirst();
        GeoPoint wallEnd = wall.getSecond();
        // A wall whose two ends coincide would make ss zero below, so its single point is used
        // directly.
        if(wallStart.longitude == wallEnd.longitude && wallStart.latitude == wallEnd.latitude)
          {
          // Same point but stored separately
          splitPoint = wallStart;
          }
        else
          {
          double xCurrent = lon;
          double yCurrent = lat;

          double x1 = wallStart.longitude;
          double y1 = wallStart.latitude;
          double x2 = wallEnd.longitude;
          double y2 = wallEnd.latitude;

          double sX = x2 - x1;
          double sY = y2 - y1;
          double wX = xCurrent - x1;
          double wY = yCurrent - y1;
          double ss = sX * sX + sY * sY;
          double sw = sX * wX + sY * wY;
          // The position is projected onto the wall in degree coordinates, with b clamped to 0..1
          // so the point stays on the segment. For example, b = 1.4 becomes the wall's end. The
          // distance to that point is then measured in metres.
          double b = Math.max(0, Math.min(1, sw / ss));

          double xPoint = x1 + (x2 - x1) * b;
          double yPoint = y1 + (y2 - y1) * b;

          splitPoint = new GeoPoint(yPoint, xPoint);
          }

        float[] distances = new float[2];
        Location.distanceBetween(lat, lon, splitPoint.latitude, splitPoint.longitude, distances);
        if(distances[0] < minDistToWall)
          minDistToWall = distances[0];
        }

      // Humming tone, louder the closer to a wall
      if(minDistToWall < 30.0f)
        {
        // Get and set SoundPool volume
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The hum gets louder linearly as the runner approaches a wall: it is silent at 30 m and
        // at full stream volume at 0 m. For example, at 15 m with stream volume 10 of 15, the
        // result is 0.5 × 0.667 ≈ 0.33.
        float volume = (30.0f - minDistToWall) / 30.0f * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
          / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // A loop value of -1 makes the hum repeat until stopped. It is started once and afterwards
        // only its volume changes.
        if(warningStreamId == 0)
          warningStreamId = soundPool.play(humBeepId, volume, volume, 1, -1, 1.0f);
        else
          soundPool.setVolume(warningStreamId, volume, volume);
        }
      else
        {
        if(warningStreamId != 0)
          {
          soundPool.stop(warningStreamId);
          warningStreamId = 0;
          }
        }

      // If outside hysteresis, allow warning again
      if(minDistToWall > 7.0f)
        {
        // Hysteresis: the crossing alarm can sound again only after the runner is more than 7 m
        // from every wall.
        warningPlayed = false;
        }

      // Sound alarm if a wall was crossed since the previous position
      boolean crossed = false;
      Iterator segments = courseLegs.iterator();
      while(segments.hasNext())
        {
        // Check intersect with current segment
        PointPair segment = (PointPair) segments.next();
        // Each wall is tested against the movement since the previous fix, with longitude as x and
        // latitude as y.
        crossed = crossed ||
          segmentsIntersect(segment.getFirst().longitude, segment.getFirst().latitude,
                            segment.getSecond().longitude, segment.getSecond().latitude,
                            lon, lat,
                            prevLon, prevLat);
        }

      // The alarm sounds once per crossing, and it is spoken only when voice assistance is on.
      if(crossed && !warningPlayed)
        {
        // Beep
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;

        soundPool.play(shockBeepId, volume, volume, 1, 0, 1.0f);

        if(voiceAssistance)
          {
          tts.playSilence(600, TextToSpeech.QUEUE_ADD, null);
          tts.speak(voiceTexts.getText(29), TextToSpeech.QUEUE_ADD, null);
          }
        warningPlayed = true;
        }
      }

    // Act upon new position if running
    if(state == 2 && currentCheckpoint.posX != 0
       && currentCheckpoint.posY != 0 && lat != 0 && lon != 0)
      {
      // Calculate distance to checkpoint
      float[] distances = new float[2];
      // Punch handling needs state 2 and non-zero coordinates for both the target and the fix.
      // This is what keeps the 0,0 placeholder control from ever being punched.
      Location.distanceBetween(lat, lon, currentCheckpoint.posX, currentCheckpoint.posY, distances);
      int dist = (int) distances[0];

      // Ignore too fast changes in fixes for punching
      if(time - lastFixTime >= 1000)
        {
        // Save data for later
        lastFixTime = time;
        // Fixes closer than one second to the last accepted one are skipped here. Their distance
        // is still computed but never used.
        lastLat = lat;
        lastLon = lon;
        lastAccuracy = accuracy;
        lastAltitude = alt;

        // Add track point if open
        if(trackOpen)
          {
          // While a track is open, a point is logged every trackInterval (3000 ms), and
          // logTrackPoint also enforces its own one-second minimum.
          if(time - lastTrackTime >= trackInterval)
            {
            logTrackPoint(time, lat, lon, accuracy, alt);
            }
          }

        // Triggering automatic punches
        if(!currentCheckpoint.isPrimary())
          {
          // Arm if close enough, start punch only with autostart and good accuracy
          if(dist <= punchDistance && punchArmed == false)
            if(!notStarted || (!disableAutostart && accuracy <= 15))
              {
              // The punch is armed once the runner is within punch distance. The time of arming is
              // remembered for the delayed punch below.
              punchArmed = true;
              armedTime = time;
              }

          // Punch, takes timing into account
          if(punchArmed == true)
            {
            // Once armed, the punch happens at 5 m or closer immediately, at 10 m or closer after
            // 3 s, or regardless of distance after 5 s. For example, if a runner armed at 20 m
            // keeps fixes at 12 m, the punch comes on the first fix at least 5000 ms after arming.
            if(dist <= 5)
              {
              checkpointReached(false, false);
              }
            else if(dist <= 10 && time - armedTime >= 3000)
              {
              checkpointReached(false, false);
              }
            else if(time - armedTime >= 5000)
              {
              checkpointReached(false, false);
              }
            }
          }
        else
          {
          // Directional control, punch when crossing a 50 m line through the control
          double azim = currentCheckpoint.scale;
          // A directional control punches only when the movement since the previous fix crosses a
          // line centred on the control. The control's scale field gives the line's angle in
          // degrees, and no previous fix means no test.
          if(prevLat != 0 && prevLon != 0)
            {
            // Half line length (25 m) in degrees latitude and longitude
            double la = Math.asin(3.919639857218495e-06) / 0.017453292519943295;
            // 0.017453292519943295 is π/180, converting degrees to radians and back.
            double azimRad = azim * 0.017453292519943295;
            double latdiff = Math.sin(azimRad) * la;
            // lo is the longitude span of 25 m at the control's latitude on a 6378137 m radius.
            // Dividing by cos(latitude) widens it towards the poles.
            double lo = Math.asin(25.0 / (Math.cos(currentCheckpoint.posX * 0.017453292519943295) * 6378137.0))
              / 0.017453292519943295;
            double longdiff = Math.cos(azimRad) * lo;

            // Latitude offsets use sin and longitude offsets use cos, so angle 0 gives an
            // east-west line and 90 gives a north-south one. The two ends lie on either side of
            // the control.
            double longPun = currentCheckpoint.posY + longdiff;
            double latPun = currentCheckpoint.posX + latdiff;

            double longPun2 = currentCheckpoint.posY - longdiff;
            double latPun2 = currentCheckpoint.posX - latdiff;

            // The same intersection test as for walls, with the punch line in place of a wall.
            boolean valid = segmentsIntersect(longPun, latPun, longPun2, latPun2,
                                              lon, lat, prevLon, prevLat);
            if(valid)
              {
              checkpointReached(false, false);
              }
            }
          }
        }

      // Handle hints
      if(voiceAssistance && !notStarted)
        {
        // Hints come 20, 60, 180, 360, 540 s and so on after the last punch. The first delay of
        // 20000 is set in checkpointReached, and each hint grows it as below.
        if(time - lastPunchTime >= lastHintDelay)
          {
          // The phrase depends on whether the last passed control was the start; otherwise it
          // includes that control's title.
          if(((ControlMarker) checkpointsPassed.lastElement()).code.equals("StartPoint"))
            {
            tts.speak(voiceTexts.getText(27), TextToSpeech.QUEUE_ADD, null);
            }
          else
            {
            tts.speak(voiceTexts.getText(28) + " " + ((ControlMarker) checkpointsPassed.lastElement()).title, TextToSpeech.QUEUE_ADD, null);
            }
          // Set next hint
          if(lastHintDelay < 60000)
            lastHintDelay = 60000;
          else if(lastHintDelay < 180000)
            lastHintDelay = 180000;
          else
            lastHintDelay += 180000;
          }
        }

      // Handle voice prompts for OL support
      if(courseType == 0)
        {
        // Orienteering support prompts run only on type-0 courses, after the start, and at most
        // once per voiceDriftInterval.
        if(!notStarted && time - lastVoiceTime >= voiceDriftInterval)
          {
          // Non-short-circuit & and | on booleans still give the plain logical result here. Voice
          // assistance, the support preference and at least one of distance or drift must all be
          // on.
          if(voiceAssistance & (voiceDrift | voiceDistance) & olSupportPref)
            {
            if(voiceDistance)
              speakDistance(location);
            if(voiceDrift)
              speakDrift(location);
            lastVoiceTime = time;
            }
          }
        }

      if(liveTrackingActive && !runnerId.equals(""))
        {
        // Only do it so often
        if(time - lastLiveTrackTime >= liveTrackInterval)
          {
          // Every liveTrackInterval the latest position is uploaded and the runner's entry in the
          // runners list is written again.
          HashMap map = new HashMap();
          map.put("time", time);
          map.put("lat", lat);
          map.put("lon", lon);
          DatabaseReference root = FirebaseDatabase.getInstance().getReference();
          DatabaseReference reference = root.child("live_tracking");
          reference = reference.child(courseId);
          reference = reference.child(runnerId);
          reference = reference.child("position");
          reference.setValue(map);

          reference = root.child("live_tracking");
          reference = reference.child(courseId);
          reference = reference.child("runners");
          reference = reference.child(runnerId);
          reference.setValue(username);

          lastLiveTrackTime = time;
          }
        }
      }

    // Updated for every fix, including filtered ones, so crossing tests always use the segment
    // between two consecutive fixes.
    prevLat = lat;
    prevLon = lon;
    }

  @Override
  public void onStatusChanged(String s, int i, Bundle bundle)
    {
    }

  @Override
  public void onProviderEnabled(String provider)
    {
    }

  @Override
  public void onProviderDisabled(String s)
    {
    }

  /**
   * Adds a point to the race record. Points less than 1000 ms after the last logged point are
   * dropped, and that timestamp is shared with the trackInterval check in onLocationChanged.
   * raceRecord must already exist.
   */
  public void logTrackPoint(long time,
                            double lat,
                            double lon,
                            int acc,
                            double alt
                            )
    {
    if(time - lastTrackTime >= 1000)
      {
      Punch p = new Punch(time, lat, lon, acc, alt);

      // Add trackpoint to RaceRecord
      raceRecord.addPoint(p);
      lastTrackTime = time;
      }
    }

  /**
   * Punches the last remaining control, which the code treats as the finish, as the current
   * target. It does nothing when no controls remain.
   */
  public void reapplyLastPunch()
    {
    if(!checkpointsLeft.isEmpty())
      {
      currentCheckpoint = (ControlMarker) checkpointsLeft.lastElement();

      // Timed courses count this punch as automatic, so no manual penalty is subtracted from the
      // score; other course types record it as manual.
      if(courseType == 2)
        checkpointReached(false, false);
      else
        checkpointReached(true, false);
      }
    }

  /**
   * Returns the running score. Timed courses lose the course's time-limit penalty for each started
   * minute over the limit.
   */
  public int getScore()
    {
    long elapsedTime = elapsedMillis();
    int score = penaltySeconds;
    if(courseType == 2)
      {
      if(elapsedTime / 1000 > timeLimitMinutes * 60)
        {
        // Example: a 45-minute limit with 47:30 elapsed gives 2850 > 2700 s, and overtime = 47 -
        // 45 + 1 = 3 minutes of penalty. At exactly 45:00 there is no penalty, and at 45:01 it is
        // one minute.
        int overtime = (int) (elapsedTime / 60000);  // overtime in minutes
        overtime = overtime - timeLimitMinutes + 1;
        score = score - overtime * course.getPenaltyTimeLimit();  // subtract penalty
        }
      }

    return score;
    }

  /**
   * Pauses the track in the record, logs a pause event at the last track-point time, and ends the
   * service with the paused outcome. It does nothing before the first punch, when no record
   * exists.
   */
  public void pauseRace()
    {
    if(raceRecord != null )
      {
      raceRecord.pauseTrack();
      // The pause time is the last logged point rather than the last fix, so it matches the end of
      // the saved track.
      LiveEvent liveEvent = new LiveEvent("pause", lastTrackTime);
      liveEvents.add(liveEvent);

      if(liveTrackingActive)
        publishLiveEvent(liveEvent);

      endRace(2, false);
      }
    }

  /**
   * Ends the race early. If saving is requested, the current track is saved and the result is
   * finalized as stopped; otherwise the result file is deleted. The live abort event is created
   * only while live tracking is on.
   */
  public void abortRace(boolean saveStatePointsAndCurrentTrack)
    {
    if(liveTrackingActive)
      {
      LiveEvent liveEvent = new LiveEvent("abort", lastFixTime);
      liveEvents.add(liveEvent);
      publishLiveEvent(liveEvent);
      }

    if(saveStatePointsAndCurrentTrack)
      {
      // At a resume point the last track was already saved when the race was paused, so only the
      // final state is written.
      if(!currentCheckpoint.code.equals("ResumePoint"))
        raceRecord.saveRace(false, false, checkpointsPassed, checkpointsLeft);

      saveRaceState(true);
      }
    else
      {
      // Without a record there is no file to delete.
      if(raceRecord != null)
        raceRecord.deleteResultFile();
      }

    // Close activity and cancel service
    endRace(3, saveStatePointsAndCurrentTrack);
    }

  // outcome: 1 finished, 2 paused, otherwise aborted
  private void endRace(int outcome, boolean saved)
    {
    // State 3 stops all punch handling in onLocationChanged before the service stops. A finished
    // race broadcasts RACE_OK with the result file, a pause broadcasts RACE_PAUSED, and an abort
    // broadcasts RACE_OK if it was saved or RACE_CANCELED if not.
    state = 3;
    Intent broadcastIntent = new Intent("se.branefen.gpsorientering.raceservice");
    String courseId = "";
    if(outcome == 1)
      {
      broadcastIntent.putExtra("event", "RACE_OK");
      broadcastIntent.putExtra("resultfile", resultFile);

      courseId = this.courseId;
      }
    else if(outcome == 2)
      {
      broadcastIntent.putExtra("event", "RACE_PAUSED");
      }
    else
      {
      if(saved)
        {
        broadcastIntent.putExtra("event", "RACE_OK");
        broadcastIntent.putExtra("resultfile", resultFile);
        }
      else
        {
        broadcastIntent.putExtra("event", "RACE_CANCELED");
        }
      }

    sendBroadcast(broadcastIntent);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("refresh_fragment_results", true);
    edit.putString("active_race", "");
    // last_completed_race gets the course id only for a finished race and is cleared otherwise.
    edit.putString("last_completed_race", courseId);
    edit.commit();

    // Live tracking is turned off in memory only. The runner and position entries are removed, but
    // the preference keeps its value for the next race.
    if(liveTrackingActive)
      {
      liveTrackingActive = false;
      updateLiveTracking(false);
      }

    // stopSelf makes the system call onDestroy, which releases the listeners, the wake lock and
    // the sounds.
    stopSelf();
    }

  /**
   * Releases everything onStartCommand acquired. Each step is guarded, because setup may never
   * have run or may have stopped partway.
   */
  @Override
  public void onDestroy()
    {
    super.onDestroy();
    if(tts != null)
      {
      tts.stop();
      tts.shutdown();
      }
    if(sensorManager != null)
      {
      sensorManager.unregisterListener(this);
      }
    if(locationManager != null)
      {
      locationManager.removeUpdates(this);
      }
    if(notificationManager != null)
      {
      notificationManager.cancelAll();
      }
    if(wakeLock != null)
      {
      wakeLock.release();
      }
    // The looping hum is stopped before the pool is released.
    if(warningStreamId != 0)
      {
      soundPool.stop(warningStreamId);
      warningStreamId = 0;
      }
    if(soundPool != null)
      {
      soundPool.release();
      }
    if(watchdog != null)
      {
      watchdog.stop();
      }
    if(handler != null)
      {
      handler.removeCallbacksAndMessages(watchdog);
      }
    runningInstance = null;
    }

  /**
   * Elapsed race time is time carried over from a recovery plus the span from the first punch to
   * the last accepted fix. For example, 600000 carried over with the start at 1000000 and the last
   * fix at 1300000 gives 900000. Before the first punch only the carried-over time counts.
   */
  public long elapsedMillis()
    {
    return baseElapsed + (raceStartTime > 0 ? lastFixTime - raceStartTime : 0);
    }

  /**
   * Reads the orienteering support and voice prompt settings. Callers can run it again after the
   * preferences change.
   */
  public void loadPreferences()
    {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    olSupportPref = preferences.getBoolean("ol_support_active", false);
    voiceDistance = preferences.getBoolean("voice_distance", false);
    voiceDrift = preferences.getBoolean("voice_drift", false);
    String getString = preferences.getString("voice_drift_interval", "40");
    // The interval is stored in seconds as a string, so the default "40" becomes 40000 ms.
    voiceDriftInterval = Integer.parseInt(getString) * 1000L;

    // Once the support preference is on, the race is marked as having used support. Nothing here
    // ever clears that.
    if(olSupportPref)
      {
      olSupportActive = true;
      if(raceRecord != null)
        raceRecord.markSupportUsed();
      }
    }

  public void enableOlSupport()
    {
    olSupportActive = true;
    if(raceRecord != null)
      raceRecord.markSupportUsed();
    }

  /**
   * Turning live tracking on registers the runner and republishes every stored event, but only if
   * events and a runner id already exist. Before the first punch, checkpointReached does the
   * registration instead. Turning it off removes the runner and position entries. The choice is
   * saved to preferences either way.
   */
  public void setLiveTracking(boolean active)
    {
    if(active == true)
      {
      liveTrackingActive = true;
      if(!liveEvents.isEmpty() && !runnerId.equals("") )
        {
        updateLiveTracking(true);
        Iterator it = liveEvents.iterator();
        while(it.hasNext())
          {
          LiveEvent event = (LiveEvent) it.next();
          publishLiveEvent(event);
          }
        }
      }
    else
      {
      liveTrackingActive = false;
      updateLiveTracking(false);
      }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("live_tracking_active", liveTrackingActive);
    edit.commit();
    }

  /**
   * Returns null when no race service exists.
   */
  public static RaceService getInstance()
    {
    return runningInstance;
    }

  public void setMode(int mode)
    {
    this.mode = mode;
    }

  /**
   * A manual punch requested from outside. It goes through the same debounce and bookkeeping as
   * automatic punches.
   */
  public void onGpsPunch(boolean forced)
    {
    checkpointReached(true, forced);
    }

  public void setPhase(int phase)
    {
    this.phase = phase;
    }

  // Finishes the race: phase 4 is set before the last punch is reapplied. Without a pause at the
  // finish (phases 2 and 3), the race ends at the last fix.
  public void finishRace()
    {
    if(phase != 2 && phase != 3)
      pausedAtTime = lastFixTime;
    setPhase(4);
    reapplyLastPunch();
    }

  public String getCourseId()
    {
    return courseId;
    }

  public int getMode()
    {
    return mode;
    }

  public ControlMarker getCurrentCheckpoint()
    {
    return currentCheckpoint;
    }

  /**
   * Index of the last passed control, 0 when none or one has been passed. Type-3 courses compare
   * it with the required control count to let the finish be chosen.
   */
  public int getLastIndex()
    {
    int last = checkpointsPassed.size() - 1;
    return last < 0 ? 0 : last;
    }

  public int getPhase()
    {
    return phase;
    }

  /**
   * Returns the live list itself, so changes made by the caller change the race state.
   */
  public Vector getRemainingCheckpointsList()
    {
    return checkpointsLeft;
    }

  /**
   * True when the last accepted fix is less than 50 m from the control. A zero coordinate on
   * either the control or the fix counts as unknown and gives false.
   */
  public boolean isNearCheckpoint(ControlMarker checkpoint)
    {
    double lat1 = checkpoint.posX;
    double lon1 = checkpoint.posY;

    if(lat1 != 0.0 && lon1 != 0.0)
      {
      double lat2 = lastLat;
      double lon2 = lastLon;
      if(lat2 != 0.0 && lon2 != 0.0)
        {
        try
          {
          float[] distance = new float[2];
          Location.distanceBetween(lat2, lon2, lat1, lon1, distance);
          int dist = (int)distance[0];
          return dist < 50;
          }
        catch(NumberFormatException e)
          {
          }
        }
      }

    return false;
    }

  /**
   * True when the runner is within 50 m of the course's last control, measured from the last
   * accepted fix, and the given location is at least as close to that control as to the current
   * target.
   */
  public boolean isApproachingNext(Location location)
    {
    // The last control comes from the course's own list, not the remaining list, so it is found
    // even after it was punched.
    ControlMarker checkpoint = (ControlMarker) course.getControls().lastElement();
    if(isNearCheckpoint(checkpoint))
      {
      float[] row = new float[1];

      Location.distanceBetween(location.getLatitude(),
                               location.getLongitude(),
                               checkpoint.posX,
                               checkpoint.posY, row);
      float distanceFinish = row[0];

      Location.distanceBetween(location.getLatitude(),
                               location.getLongitude(),
                               currentCheckpoint.posX,
                               currentCheckpoint.posY, row);
      float distanceNext = row[0];

      // Ties count as approaching, for example 20 m to both.
      if(distanceFinish <= distanceNext)
        {
        return true;
        }
      }

    return false;
    }
  }
