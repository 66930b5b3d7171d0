// Stand-in for the host framework's View: written from the callers in both parts.
package com.infodesire.v20.gui;

public class View {

}
