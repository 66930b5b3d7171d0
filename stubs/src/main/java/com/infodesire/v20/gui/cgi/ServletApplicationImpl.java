// Stand-in for the host framework's ServletApplicationImpl: written from the callers in both parts.
package com.infodesire.v20.gui.cgi;

public class ServletApplicationImpl {

}
