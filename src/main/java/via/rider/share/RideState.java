/*
 * Keeps two independent process-wide ride flags in a lazily created single instance, plus a
 * timeout for each ride stage.
 */
package via.rider.share;

public class RideState {

    private static RideState instance;
    private boolean rideStarted = false;
    private boolean rideEnded = false;

    private RideState() {

    }

    public static RideState getInstance() {
        if (instance == null) {
            instance = new RideState();
        }
        return instance;
    }

    public void setRideStarted(boolean rideStarted) {
        this.rideStarted=rideStarted;
    }

    public boolean getRideStarted() {
        return this.rideStarted;
    }

    /**
     * Setting rideEnded leaves rideStarted as it was.
     */
    public void setRideEnded(boolean rideEnded) {
        this.rideEnded=rideEnded;
    }

    public boolean getRideEnded() {
        return this.rideEnded;
    }

    /**
     * Each stage carries a fixed timeout in milliseconds; for example, WFR_VAN_CLOSE gives 10000,
     * a quarter of the 40000 for WFR_VAN_FAR.
     */
    public enum RideStage {
        NO_RIDE(30000),
        WFR_VAN_FAR(40000),
        WFR_VAN_CLOSE(10000),
        BOARDED(40000);

        int timeoutMillis;

        RideStage(int timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        public int getTimeoutMillis() {
            return timeoutMillis;
        }
    }
}
