// Stand-in for the host framework's BasicView: written from the callers in both parts.
package com.infodesire.v20.gui;

public class BasicView {

}
