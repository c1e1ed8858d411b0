// Stand-in for AWS Cognito's CognitoCachingCredentialsProvider (no Cognito service here): keeps the identity pool and region it is given.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private final Context context;
    private final String identityPoolId;
    private final Regions region;

    /**
     * Only keeps its arguments, while the SDK's provider also gets and caches Cognito credentials.
     */
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context;
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
