/*
 * Holds a size in density-independent units, optionally paired with the same size in pixels, and
 * derives a display scale from the two.
 */
package com.ralvatra.sdk.model;

public class AGCGSize {

	/** Integer Width in Dip */
	public int				width;
	/** Integer Height in Dip */
	public int				height;

	/** Integer Width in Pix */
	public Integer			widthPix;
	/** Integer Height in Pix */
	public Integer			heightPix;


	public AGCGSize(int width, int height) {
		widthPix = heightPix = null;
		this.width = width;
		this.height  = height;
	}

	public AGCGSize(int widthDip, int heightDip, int widthPix, int heightPix) {
		width = widthDip;
		height  = heightDip;
		this.widthPix = widthPix;
		this.heightPix  = heightPix;
	}


	public AGCGSize(AGCGSize size) {
		if (size != null) {
			this.width		= size.width;
			this.height 	= size.height;
			this.widthPix 	= size.widthPix;
			this.heightPix	= size.heightPix; 	
		}
	}

	/**
	 * Returns the smaller of the horizontal and vertical pixel-to-dip ratios, or null when pixels
	 * are unset or any divisor is zero. Example: 100x50 dip, 300x160 pix, density 2 gives
	 * min(300/200, 160/100) = 1.5.
	 */
	public Float getScale(float density) {
		if (widthPix != null && heightPix != null && width != 0 && height != 0 && density != 0) {
			return Math.min((float)widthPix / (float)(width*density), (float)heightPix / (float)(height*density));
		}
		return null;
	}


	public String toString() {
		return "["+width+", "+height+"]";
	}


	// override the equals
	public boolean equals(Object e) {
		// Only the dip width and height are compared, and hashCode uses the same two fields, so
		// sizes differing only in pixels are equal.
		if (e instanceof AGCGSize) {
			return ((AGCGSize)e).width == width && ((AGCGSize)e).height == height;
		} 
		return false;
	}

	// equal sizes hash alike
	public int hashCode() {
		return 31 * width + height;
	}
}
