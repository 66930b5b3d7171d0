// Stand-in for the host framework's KneSet: written from the callers in both parts.
package com.infodesire.v20.thirdparty.datev.kne;

public class KneSet {

}
