// Stand-in for the host framework's SimpleDocumentLinkTag: written from the callers in both parts.
package com.infodesire.v20.gui.cgi.impl;

public class SimpleDocumentLinkTag {

}
