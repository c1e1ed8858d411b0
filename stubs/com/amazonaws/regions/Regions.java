// Stand-in for the AWS SDK's Regions.
package com.amazonaws.regions;

/**
 * Only US_EAST_1 here; the SDK's enum lists every region.
 */
public enum Regions {
    US_EAST_1
}
