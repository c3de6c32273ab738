// Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, a JDK API removed in JDK 7: encodes
// through the "jpeg" ImageWriter of javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {

	private final OutputStream out;

	JPEGImageEncoder(OutputStream out) {
		this.out = out;
	}

	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		// This stub ignores the image and returns the same default for every image, whereas the
		// JDK encoder derived its default parameters from the image's type.
		return new JPEGEncodeParam();
	}

	/**
	 * Writes the image to the stream given to JPEGCodec; the stream stays open.
	 */
	public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		writeParam.setCompressionQuality(param.quality);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), writeParam);
		} finally {
			ios.close();
			writer.dispose();
		}
	}
}
