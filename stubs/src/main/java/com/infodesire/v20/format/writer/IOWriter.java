// Stand-in for the host framework's IOWriter: written from the callers in both parts.
package com.infodesire.v20.format.writer;

public class IOWriter {

}
