// Stand-in for the host framework's AutoNumber: written from the callers in both parts.
package com.infodesire.v20.util.autonumber;

public class AutoNumber {

}
