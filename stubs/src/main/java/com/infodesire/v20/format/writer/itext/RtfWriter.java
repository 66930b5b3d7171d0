// Stand-in for the host framework's RtfWriter: written from the callers in both parts.
package com.infodesire.v20.format.writer.itext;

public class RtfWriter {

}
