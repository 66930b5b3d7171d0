// Stand-in for the host framework's DocumentWriter: written from the callers in both parts.
package com.infodesire.v20.chart;

public class DocumentWriter {

  public static class PageBreak {
  }

  public static class Space {
  }

}
