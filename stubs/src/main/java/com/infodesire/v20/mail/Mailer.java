// Stand-in for the host framework's Mailer: written from the callers in both parts.
package com.infodesire.v20.mail;

public class Mailer {

}
