// Stand-in for the host framework's DatevManager: written from the callers in both parts.
package com.infodesire.v20.thirdparty.datev;

public class DatevManager {

}
