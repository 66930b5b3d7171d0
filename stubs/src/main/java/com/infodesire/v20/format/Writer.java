// Stand-in for the host framework's Writer: written from the callers in both parts.
package com.infodesire.v20.format;

public class Writer {

}
