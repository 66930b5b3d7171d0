// Stand-in for the host framework's MenuEntryKey: written from the callers in both parts.
package com.infodesire.v20.gui.access;

public class MenuEntryKey {

}
