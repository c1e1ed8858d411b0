// Stand-in for the AWS S3 TransferUtility (no S3 bucket here): every download fails and reports so through its listener.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final AmazonS3Client s3;
    private final Context context;
    private final String defaultBucket;

    private TransferUtility(Builder builder) {
        this.s3 = builder.s3;
        this.context = builder.context;
        this.defaultBucket = builder.defaultBucket;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Downloads key of the default bucket into file; with no S3 service here the transfer fails. */
    public TransferObserver download(String key, File file) {
        // Never transfers anything: the observer always carries this error, whereas the SDK's
        // download starts a real transfer.
        Exception error = new java.io.IOException("No S3 service reachable: cannot download s3://" + defaultBucket + "/" + key);
        return new TransferObserver(nextId.getAndIncrement(), defaultBucket, key, file, error);
    }

    public static class Builder {
        private AmazonS3Client s3;
        private Context context;
        private String defaultBucket;

        public Builder s3Client(AmazonS3Client s3) {
            this.s3 = s3;
            return this;
        }

        public Builder context(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            return this;
        }

        public Builder defaultBucket(String bucket) {
            this.defaultBucket = bucket;
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(this);
        }
    }
}
