// Stand-in for the host framework's AreaNode: written from the callers in both parts.
package com.infodesire.v20.area.impl;

public class AreaNode {

}
