// Stand-in for the host framework's PersistentMail: written from the callers in both parts.
package com.infodesire.v20.mail.mail2.persistency;

public class PersistentMail {

}
