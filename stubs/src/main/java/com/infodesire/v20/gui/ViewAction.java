// Stand-in for the host framework's ViewAction: written from the callers in both parts.
package com.infodesire.v20.gui;

public class ViewAction {

}
