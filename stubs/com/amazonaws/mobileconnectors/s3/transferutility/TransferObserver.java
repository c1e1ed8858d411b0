// Stand-in for the AWS S3 TransferUtility's TransferObserver: reports one transfer's outcome to the listener set on it, on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class TransferObserver {
    private final int id;
    private final String bucket;
    private final String key;
    private final File file;
    private final Exception error;

    TransferObserver(int id, String bucket, String key, File file, Exception error) {
        this.id = id;
        this.bucket = bucket;
        this.key = key;
        this.file = file;
        this.error = error;
    }

    /** The listener hears the transfer's failure (the error, then state FAILED) once the main thread runs. */
    public void setTransferListener(final TransferListener listener) {
        // Always reports failure here, whatever the transfer; the SDK's observer relays the real
        // transfer's progress and states.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(id, error);
                listener.onStateChanged(id, TransferState.FAILED);
            }
        });
    }
}
