package se.branefen.gpsorientering;

import android.content.Intent;

/**
 * Runs every second. If no fix has been reported for some
 * seconds, pauses the race and broadcasts GPS_LOST.
 */
final class GpsWatchdog implements Runnable {

	/**
	 * Seconds left before the fix counts as lost; starting at -1 puts the first tick straight into
	 * the timeout branch.
	 */
	private int countdown;
    private boolean stopped;

    /** 0 = never received a fix,
	 *	1 = OK
	 *	2 = paused 
	 */
	private int state;

    /** Reference to the Service instance (for Handler) */
    final RaceService service;
    
    GpsWatchdog(RaceService service) {
    	this.service = service;
    	countdown = -1;
    	state = 0;
        stopped = false;
    }
    
    public final void onFix() {
    	// Each fix rearms ten one-second ticks; resuming is announced only when coming back from a
    	// pause.
    	countdown = 10;
    	if (state == 2)
    		RaceService.announceResumed(service);
    	state = 1;
    }
    
    @Override
    public final void run() {
    	countdown -= 1;
    	// In state 0 nothing is announced or broadcast, so GPS_LOST is never sent before the first
    	// fix.
    	if (countdown <= 0) {
        	// The tick that pauses also sends GPS_LOST, and every later tick repeats it until a
        	// fix arrives.
        	if (state == 1) {
        		RaceService.announcePaused(service);
        		state = 2;
        	}
        	if (state == 2) {
        		Intent intent = new Intent("se.branefen.gpsorientering.raceservice");
        		intent.putExtra("event", "GPS_LOST");
        		service.sendBroadcast(intent);
        	}
        	
        	// Clamped so the counter stops falling while the fix stays lost.
        	countdown = 0;
    	}
        // After stop() no new tick is posted, but one already posted still runs once.
        if (!stopped) {
            service.handler.postDelayed(this, 1 * 1000);
        }
    }

    public final void stop() {
    	this.stopped = true;
    }

}
