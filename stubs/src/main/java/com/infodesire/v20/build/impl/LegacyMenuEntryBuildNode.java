// Stand-in for the host framework's LegacyMenuEntryBuildNode: written from the callers in both parts.
package com.infodesire.v20.build.impl;

public class LegacyMenuEntryBuildNode {

}
