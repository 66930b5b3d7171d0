// Stand-in for the host framework's MailRecipient: written from the callers in both parts.
package com.infodesire.v20.mail.mail2;

public class MailRecipient {

}
