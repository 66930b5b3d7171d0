// Stand-in for the host framework's ToolAccessManager: written from the callers in both parts.
package com.infodesire.v20.gui.access;

public class ToolAccessManager {

}
