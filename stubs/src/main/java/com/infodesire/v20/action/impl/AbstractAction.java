// Stand-in for the host framework's AbstractAction: written from the callers in both parts.
package com.infodesire.v20.action.impl;

public class AbstractAction {

}
