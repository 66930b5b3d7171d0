// Stand-in for the host framework's MenuEntryRenderer: draws a menu entry in its own way (the program's
// entries have none).
package com.infodesire.v20.gui;

public class MenuEntryRenderer {
}
