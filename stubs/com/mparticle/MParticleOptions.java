// Stand-in for mParticle's MParticleOptions (no analytics service here): keeps the settings it is given.
package com.mparticle;

import android.content.Context;

import com.mparticle.identity.BaseIdentityTask;
import com.mparticle.identity.IdentityApiRequest;

public class MParticleOptions {
    private final Context context;
    private final String apiKey;
    private final String apiSecret;
    private final MParticle.LogLevel logLevel;
    private final IdentityApiRequest identifyRequest;
    private final AttributionListener attributionListener;
    private final BaseIdentityTask identifyTask;

    private MParticleOptions(Builder b) {
        this.context = b.context;
        this.apiKey = b.apiKey;
        this.apiSecret = b.apiSecret;
        this.logLevel = b.logLevel;
        this.identifyRequest = b.identifyRequest;
        this.attributionListener = b.attributionListener;
        this.identifyTask = b.identifyTask;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public Context getContext() {
        return context;
    }

    public IdentityApiRequest getIdentifyRequest() {
        return identifyRequest;
    }

    public BaseIdentityTask getIdentifyTask() {
        return identifyTask;
    }

    public static class Builder {
        private final Context context;
        private String apiKey;
        private String apiSecret;
        private MParticle.LogLevel logLevel = MParticle.LogLevel.NONE;
        private IdentityApiRequest identifyRequest;
        private AttributionListener attributionListener;
        private BaseIdentityTask identifyTask;

        private Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /**
         * The key and secret are only stored and nothing here reads them; the real SDK uses them
         * to authenticate what it uploads.
         */
        public Builder credentials(String apiKey, String apiSecret) {
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
            return this;
        }

        /**
         * No log output follows from this level here, while the real SDK sets its own logging by
         * it.
         */
        public Builder logLevel(MParticle.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder identify(IdentityApiRequest request) {
            this.identifyRequest = request;
            return this;
        }

        public Builder attributionListener(AttributionListener listener) {
            this.attributionListener = listener;
            return this;
        }

        public Builder identifyTask(BaseIdentityTask task) {
            this.identifyTask = task;
            return this;
        }

        public MParticleOptions build() {
            return new MParticleOptions(this);
        }
    }
}
