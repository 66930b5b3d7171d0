// Stand-in for the host framework's MenuEntry: written from the callers in both parts.
package com.infodesire.v20.gui;

public interface MenuEntry {

}
