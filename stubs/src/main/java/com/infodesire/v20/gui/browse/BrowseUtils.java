// Stand-in for the host framework's BrowseUtils: written from the callers in both parts.
package com.infodesire.v20.gui.browse;

public class BrowseUtils {

}
