// Stand-in for the host framework's DatevManager: the DATEV export of one consultant into a directory
// (a KNE set, see KneSet).
package com.infodesire.v20.thirdparty.datev;

import com.infodesire.v20.thirdparty.datev.kne.KneSet;

import java.io.File;
import java.io.IOException;

public class DatevManager {

  private final KneSet kneSet;

  public DatevManager( File exportDirectory, int consultantNumber, String consultantName ) throws IOException {
    kneSet = new KneSet( exportDirectory, consultantNumber, consultantName );
  }

  public KneSet getKneSet() {
    return kneSet;
  }

}
