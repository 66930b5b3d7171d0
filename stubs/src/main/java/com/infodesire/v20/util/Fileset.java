// Stand-in for the host framework's Fileset: written from the callers in both parts.
package com.infodesire.v20.util;

public class Fileset {

}
