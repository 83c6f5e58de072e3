package dk.alnolin.cubb.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

/**
 * Hands each scan callback on to the wrapped one on the given handler, so that it runs serially
 * with the rest of the bridge.
 */
public class SerializingScanCallback extends ScanCallback {
    private final Handler handler;
    private final ScanCallback callback;

    public SerializingScanCallback(Handler handler, ScanCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanResult(callbackType, result);
            }
        });
    }

    @Override
    public void onScanFailed(final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFailed(errorCode);
            }
        });
    }
}
