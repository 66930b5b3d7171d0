// Stand-in for the host framework's HtmlWriter: written from the callers in both parts.
package com.infodesire.v20.format.writer.view;

public class HtmlWriter {

}
