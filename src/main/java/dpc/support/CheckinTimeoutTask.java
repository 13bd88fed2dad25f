package dpc.support;

/** A timeout task that reports a timeout to its checkin receiver. */
public class CheckinTimeoutTask implements Runnable {

    public final TimeoutReceiver checkin;

    public CheckinTimeoutTask(TimeoutReceiver checkin) {
        this.checkin = checkin;
    }

    @Override
    public void run() {
        // Passes a null intent. If the broadcast arrived first, this call has no effect.
        TimeoutReceiver.handleCheckinResult(checkin, true, null);
    }
}
