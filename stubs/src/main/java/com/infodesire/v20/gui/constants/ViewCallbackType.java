// Stand-in for the host framework's ViewCallbackType: written from the callers in both parts.
package com.infodesire.v20.gui.constants;

public class ViewCallbackType {

}
