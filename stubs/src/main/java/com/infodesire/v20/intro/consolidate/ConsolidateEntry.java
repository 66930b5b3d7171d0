// Stand-in for the host framework's ConsolidateEntry: written from the callers in both parts.
package com.infodesire.v20.intro.consolidate;

public class ConsolidateEntry {

}
