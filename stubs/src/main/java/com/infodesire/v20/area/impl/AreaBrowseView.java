// Stand-in for the host framework's AreaBrowseView: written from the callers in both parts.
package com.infodesire.v20.area.impl;

public class AreaBrowseView {

}
