package com.ralvatra.sdk.model;

/**
 * The standard ad formats, as sizes in dip.
 */
public class AGAdSize {

	/** MMA XX-large banner, 320 x 50 dip */
	public static final AGCGSize AG_FORMAT_MMA_XXLARGE = new AGCGSize(320, 50);
}
