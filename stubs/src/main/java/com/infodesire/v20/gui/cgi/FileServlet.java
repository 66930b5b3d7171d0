// Stand-in for the host framework's FileServlet: written from the callers in both parts.
package com.infodesire.v20.gui.cgi;

public class FileServlet {

}
