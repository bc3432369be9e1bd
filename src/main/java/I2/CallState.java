package I2;

/** A snapshot of the call service's state: whether a call runs, its run id and its camera. */
public final class CallState {
    public final boolean running;
    public final String runId;
    public final boolean video;

    public CallState(boolean running, String runId, boolean video) {
        this.running = running;
        this.runId = runId;
        this.video = video;
    }
}
