// Stand-in for the host's JPEG codec behind the charts' images: JFreeChart's JPEG adapter needs the
// old JDK codec, which JDK 17 lacks, so images are encoded through ImageIO.
package com.infodesire.v20.chart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jfree.chart.encoders.ImageEncoder;

public class JpegEncoder implements ImageEncoder {

  private float quality = 0.95f;

  public byte[] encode( BufferedImage image ) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    encode( image, out );
    return out.toByteArray();
  }

  public void encode( BufferedImage image, OutputStream out ) throws IOException {
    // JPEG has no alpha channel
    BufferedImage rgb = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB );
    rgb.createGraphics().drawImage( image, 0, 0, java.awt.Color.WHITE, null );
    ImageIO.write( rgb, "jpeg", out );
  }

  public float getQuality() {
    return quality;
  }

  public void setQuality( float quality ) {
    this.quality = quality;
  }

  public boolean isEncodingAlpha() {
    return false;
  }

  public void setEncodingAlpha( boolean encodingAlpha ) {
  }

}
