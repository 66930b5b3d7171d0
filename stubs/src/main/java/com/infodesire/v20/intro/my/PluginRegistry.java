// Stand-in for the host framework's PluginRegistry: written from the callers in both parts.
package com.infodesire.v20.intro.my;

public class PluginRegistry {

}
