// Stand-in for the host framework's KneDataFile: written from the callers in both parts.
package com.infodesire.v20.thirdparty.datev.kne;

public class KneDataFile {

}
