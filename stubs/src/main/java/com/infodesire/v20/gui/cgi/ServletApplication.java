// Stand-in for the host framework's ServletApplication: written from the callers in both parts.
package com.infodesire.v20.gui.cgi;

public class ServletApplication {

}
