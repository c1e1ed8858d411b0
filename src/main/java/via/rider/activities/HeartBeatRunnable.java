/*
 * Repeatedly sends a heartbeat through the MapActivity it holds: each run sends one, then reposts
 * itself on handler2 after heartbeatIntervalMs, and stops rescheduling once the activity is
 * finishing.
 */
package via.rider.activities;

class HeartBeatRunnable implements Runnable {

    final MapActivity mapActivity;

    HeartBeatRunnable(MapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    @Override
    public void run() {
        MapActivity.LOG.debug("mHeartBeat.run()");
        if (mapActivity.isFinishing()) {
            return;
        }

        // Send the heartbeat
        mapActivity.sendHeartBeat();
        // Check again soon
        MapActivity.LOG.debug("regular heartbeat runnable");
        mapActivity.handler2.postDelayed(this, mapActivity.heartbeatIntervalMs);
    }
}
