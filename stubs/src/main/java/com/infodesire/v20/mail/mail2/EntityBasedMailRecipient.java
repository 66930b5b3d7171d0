// Stand-in for the host framework's EntityBasedMailRecipient: written from the callers in both parts.
package com.infodesire.v20.mail.mail2;

public class EntityBasedMailRecipient {

}
