// Stand-in for the host framework's SimpleMailPart: written from the callers in both parts.
package com.infodesire.v20.mail.mail2.base;

public class SimpleMailPart {

}
