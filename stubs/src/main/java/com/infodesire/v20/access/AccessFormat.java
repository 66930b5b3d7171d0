// Stand-in for the host framework's AccessFormat: written from the callers in both parts.
package com.infodesire.v20.access;

public class AccessFormat {

}
