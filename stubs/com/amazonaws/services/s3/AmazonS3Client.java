// Stand-in for the AWS S3 client (no S3 service here): keeps its credentials provider and region.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client {
    private final AWSCredentialsProvider credentialsProvider;
    private Region region;

    /**
     * Only stores the provider; the SDK's client signs its S3 requests with these credentials.
     */
    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public synchronized void setRegion(Region region) {
        this.region = region;
    }
}
