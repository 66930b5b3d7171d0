// Stand-in for the host framework's EntityBasedInternalRecipient: written from the callers in both parts.
package com.infodesire.v20.mail.mail2.recipient;

public class EntityBasedInternalRecipient {

}
