// Stand-in for com.sun.image.codec.jpeg.JPEGCodec, a JDK API removed in JDK 7 (no artifact serves it).
// Together with JPEGImageEncoder and JPEGEncodeParam it writes the JPEG through javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
