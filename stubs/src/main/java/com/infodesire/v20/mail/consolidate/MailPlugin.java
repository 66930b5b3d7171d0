// Stand-in for the host framework's MailPlugin: the consolidated view's plug-in for mails. No component
// of it is registered in the stand-in, so the view runs without it; this type only lets callers ask.
package com.infodesire.v20.mail.consolidate;

import com.infodesire.v20.intro.consolidate.ConsolidatePlugin;

public abstract class MailPlugin implements ConsolidatePlugin {

}
