// Stand-in for the host framework's URLRewriter: turns a link into one the client can follow.
package com.infodesire.v20.gui.cgi.html;

public interface URLRewriter {

  String rewrite( String url );
}
