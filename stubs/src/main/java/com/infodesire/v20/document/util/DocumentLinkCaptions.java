// Stand-in for the host framework's DocumentLinkCaptions: written from the callers in both parts.
package com.infodesire.v20.document.util;

public class DocumentLinkCaptions {

}
