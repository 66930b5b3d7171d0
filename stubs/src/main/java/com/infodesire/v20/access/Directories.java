// Stand-in for the host framework's Directories: written from the callers in both parts.
package com.infodesire.v20.access;

public class Directories {

}
