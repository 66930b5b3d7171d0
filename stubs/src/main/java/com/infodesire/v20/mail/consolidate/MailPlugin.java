// Stand-in for the host framework's MailPlugin: written from the callers in both parts.
package com.infodesire.v20.mail.consolidate;

public class MailPlugin {

}
