// Stand-in for the host framework's NiceColors: a fixed palette of distinguishable colors, picked
// by index (indexes beyond the palette wrap around).
package com.infodesire.v20.chart;

import java.awt.Color;

public class NiceColors {

  private static final Color[] PALETTE = {
    new Color( 0x4E79A7 ), new Color( 0xF28E2B ), new Color( 0xE15759 ), new Color( 0x76B7B2 ),
    new Color( 0x59A14F ), new Color( 0xEDC948 ), new Color( 0xB07AA1 ), new Color( 0xFF9DA7 ),
    new Color( 0x9C755F ), new Color( 0xBAB0AC ), new Color( 0x1F77B4 ), new Color( 0x8C564B ),
  };

  public static Color getColor( int index ) {
    int i = index % PALETTE.length;
    return PALETTE[ i < 0 ? i + PALETTE.length : i ];
  }

}
