/*
 * Holds a fixed, publicly shared array of three int values.
 */
package com.ss.android.ugc.aweme.feature;

public final class FeatureIds {

    public static final int[] resourceIds = new int[]{
            2114060288,
            2114060289,
            2114060290};

}
