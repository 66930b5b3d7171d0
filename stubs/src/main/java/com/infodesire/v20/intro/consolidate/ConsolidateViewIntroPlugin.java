// Stand-in for the host framework's ConsolidateViewIntroPlugin: the intro plugin that shows the
// consolidated overview; a session's plugin registry holds it by default.
package com.infodesire.v20.intro.consolidate;

public class ConsolidateViewIntroPlugin {

}
