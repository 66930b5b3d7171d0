// Stand-in for the host framework's ViewCallback: written from the callers in both parts.
package com.infodesire.v20.gui;

public interface ViewCallback {

}
