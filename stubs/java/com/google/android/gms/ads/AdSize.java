/*
 * Stand-in for the Google Mobile Ads SDK's AdSize (stubs/, see README).
 */
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Carries no width or height here, unlike the SDK's 300x250 medium rectangle.
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
