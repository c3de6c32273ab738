// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, a JDK API removed in JDK 7: holds the
// quality that JPEGImageEncoder hands to javax.imageio.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	float quality = 0.75f;

	/**
	 * Quality from 0.0 to 1.0. The JPEG writer of javax.imageio always writes baseline JPEG, so
	 * forceBaseline needs no setting.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
