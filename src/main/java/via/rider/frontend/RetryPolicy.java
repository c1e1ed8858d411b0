/*
 * Counts attempts of a repeated operation and computes the wait before each one. The wait is the
 * initial delay in seconds, times the multiplier raised to the attempt count minus one. Builder
 * defaults are three retries, multiplier 1 and four seconds, a flat 4000 ms. Callers call
 * increaseTry, check shouldRetry and read getDelay; no method resets the count.
 */
package via.rider.frontend;

import java.util.concurrent.TimeUnit;

public class RetryPolicy {
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_MULTIPLIER = 1;
    private static final int INITIAL_DELAY = 4;

    private int mMaxRetries;
    private int mRetryMultiplier;
    private int mDelay;
    private int mTryCount;

    private RetryPolicy() {
    }

    private RetryPolicy(RetryPolicy.Builder builder) {
        mMaxRetries = builder.mMaxRetries;
        mRetryMultiplier = builder.mRetryMulriplyer;
        mDelay = builder.mInitialDelay;
    }

    public long getDelay() {
        // With initial 4 and multiplier 2, try counts 1, 2 and 3 give 4000, 8000 and 16000 ms.
        // Before the first increaseTry the exponent is -1, so the same settings give 2000 ms.
        return TimeUnit.SECONDS.toMillis((long) (mDelay * Math.pow(mRetryMultiplier, mTryCount - 1)));
    }

    public void increaseTry() {
        mTryCount++;
    }

    public static RetryPolicy.Builder newBuilder() {
        return new RetryPolicy.Builder();
    }

    public boolean shouldRetry() {
        // With the default of three, this is false once increaseTry has run three times.
        return mTryCount < mMaxRetries;
    }

    public int getTryCount() {
        return mTryCount;
    }

    public static final class Builder {
        private int mMaxRetries;
        private int mRetryMulriplyer;
        private int mInitialDelay;

        private Builder() {
            mMaxRetries = MAX_RETRIES;
            mRetryMulriplyer = RETRY_MULTIPLIER;
            mInitialDelay = INITIAL_DELAY;
        }

        public RetryPolicy.Builder withMaxRetries(int maxRetries) {
            mMaxRetries = maxRetries;
            return this;
        }

        public RetryPolicy.Builder withRetryMultiplier(int retryMultiplier) {
            mRetryMulriplyer = retryMultiplier;
            return this;
        }

        public RetryPolicy.Builder withInitialDelay(int initialDelay) {
            mInitialDelay = initialDelay;
            return this;
        }

        public RetryPolicy build() {
            return new RetryPolicy(this);
        }
    }
}
