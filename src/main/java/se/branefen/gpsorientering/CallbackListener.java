/*
 * Receives Firebase value events and acts on them according to mode. In mode 0 the host is a
 * LivetrackActivity: each snapshot is keyed by a runner id, and its position and event list update
 * that runner's positions, paused time, start and end times and status before the map is redrawn.
 * In every other mode the host is a PremiumPurchaseActivity: the snapshot updates the stored
 * premium status, a premium result is reported as a successful purchase, and a cancelled read
 * closes the screen.
 */
package se.branefen.gpsorientering;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;

import java.util.Iterator;
import java.util.Objects;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import premium.PremiumStatus;

final class CallbackListener implements ValueEventListener {
   final AppCompatActivity host;
   public final int mode;

   @Override
   public final void onCancelled(DatabaseError error) {
      switch(this.mode) {
      case 0:
         Objects.requireNonNull(error);
         break;
      default:
         Objects.requireNonNull(error);
         ((PremiumPurchaseActivity)this.host).finish();
      }

   }

   @Override
   public final void onDataChange(DataSnapshot snapshot) {
      switch(this.mode) {
      case 0:
         String key = snapshot.getKey();
         // Snapshots for runners not already in the map are ignored.
         MapSettings runner = (MapSettings)((LivetrackActivity)this.host).runners.get(key);
         if (runner != null) {
            DataSnapshot position = snapshot.child("position");
            Punch point;
            if (position.getValue() != null) {
               // Assumes time, lat and lon are all present once a position exists.
               long time = (Long)position.child("time").getValue();
               double lat = (Double)position.child("lat").getValue();
               double lon = (Double)position.child("lon").getValue();
               point = new Punch(time, lat, lon);
            } else {
               point = null;
            }

            if (point != null) {
               // The runner keeps the last two positions, with the previous end becoming the new
               // start; scale is reset to 100 on each new position.
               runner.startPoint = runner.endPoint;
               runner.endPoint = point;
               runner.scale = 100;
            }

            Iterator events = snapshot.child("events").getChildren().iterator();
            DataSnapshot firstEvent = null;
            DataSnapshot lastEvent = null;
            boolean paused = false;
            long pausedTime = 0L;
            long pauseStart = 0L;

            // Sum the time between each pause event and the resume that follows it
            while(events.hasNext()) {
               DataSnapshot event = (DataSnapshot)events.next();
               if (firstEvent == null) {
                  firstEvent = event;
               }

               lastEvent = event;
               if (event.child("eventtype").getValue() != null) {
                  if (event.child("eventtype").getValue().equals("pause")) {
                     pauseStart = Long.parseLong(event.getKey());
                     paused = true;
                  } else if (event.child("eventtype").getValue().equals("resume") && paused) {
                     pausedTime += Long.parseLong(event.getKey()) - pauseStart;
                     paused = false;
                  }
               }
            }

            // Holds only the summed pause time, recomputed in full from all events on every
            // change.
            runner.elapsedTime = pausedTime;
            // The start time is set once, and only when the earliest event is a punch at a
            // StartPoint.
            if (runner.startTime == 0L && firstEvent != null && firstEvent.child("eventtype").getValue() != null && firstEvent.child("eventtype").getValue().equals("punch") && firstEvent.child("cptype").getValue().equals("StartPoint")) {
               runner.startTime = Long.parseLong(firstEvent.getKey());
            }

            // Status codes come from the last event: 1 for a FinishPoint punch or any other type,
            // 3 for abort, 4 for pause; a punch at any other checkpoint keeps the previous code.
            if (lastEvent != null && lastEvent.child("eventtype").getValue() != null) {
               if (lastEvent.child("eventtype").getValue().equals("punch")) {
                  if (lastEvent.child("cptype").getValue().equals("FinishPoint")) {
                     runner.version = 1;
                     runner.endTime = Long.parseLong(lastEvent.getKey());
                  }
               } else if (lastEvent.child("eventtype").getValue().equals("abort")) {
                  runner.version = 3;
               } else if (lastEvent.child("eventtype").getValue().equals("pause")) {
                  runner.version = 4;
               } else {
                  runner.version = 1;
               }
            }

            ((LivetrackActivity)this.host).mapView.invalidate();
         }
         break;
      default:
         // Status is updated from the snapshot first, so isPremium reads the new value.
         PremiumStatus.update(((PremiumPurchaseActivity)this.host).getApplicationContext(), snapshot);
         if (PremiumStatus.isPremium(((PremiumPurchaseActivity)this.host).getApplicationContext())) {
            ((PremiumPurchaseActivity)this.host).onPurchaseSuccess();
         }
      }

   }

   public CallbackListener(AppCompatActivity host, int mode) {
      this.mode = mode;
      this.host = host;
   }
}
