// Stand-in for the host framework's TimeLines: written from the callers in both parts.
package com.infodesire.v20.chart;

public class TimeLines {

  public static class Line {
  }

  public static class Link {
  }

  public static class Symbol {
  }

  public static class Text {
  }

}
