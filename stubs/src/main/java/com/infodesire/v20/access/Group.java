// Stand-in for the host framework's Group: written from the callers in both parts.
package com.infodesire.v20.access;

public class Group {

}
