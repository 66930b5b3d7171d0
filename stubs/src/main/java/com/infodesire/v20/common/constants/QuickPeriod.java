// Stand-in for the host framework's QuickPeriod: written from the callers in both parts.
package com.infodesire.v20.common.constants;

public class QuickPeriod {

}
