// Stand-in for the AWS S3 TransferUtility's TransferState.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Only two states here; the SDK's enum has more, such as IN_PROGRESS.
 */
public enum TransferState {
    COMPLETED, FAILED
}
