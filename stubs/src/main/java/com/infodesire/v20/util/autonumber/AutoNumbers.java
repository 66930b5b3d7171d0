// Stand-in for the host framework's AutoNumbers: written from the callers in both parts.
package com.infodesire.v20.util.autonumber;

public class AutoNumbers {

}
