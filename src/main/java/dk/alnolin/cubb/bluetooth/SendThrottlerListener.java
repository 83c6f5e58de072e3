package dk.alnolin.cubb.bluetooth;

/**
 * Asked for the next packet when the throttler has nothing of its own pending.
 */
public interface SendThrottlerListener {
    void onThrottlerQueueEmpty();
}
