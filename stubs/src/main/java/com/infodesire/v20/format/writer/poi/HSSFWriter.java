// Stand-in for the host framework's HSSFWriter: written from the callers in both parts.
package com.infodesire.v20.format.writer.poi;

public class HSSFWriter {

}
