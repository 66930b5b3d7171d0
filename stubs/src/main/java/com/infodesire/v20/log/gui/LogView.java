// Stand-in for the host framework's LogView: written from the callers in both parts.
package com.infodesire.v20.log.gui;

public class LogView {

}
