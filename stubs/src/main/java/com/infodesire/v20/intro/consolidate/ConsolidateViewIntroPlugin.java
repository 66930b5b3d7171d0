// Stand-in for the host framework's ConsolidateViewIntroPlugin: written from the callers in both parts.
package com.infodesire.v20.intro.consolidate;

public class ConsolidateViewIntroPlugin {

}
