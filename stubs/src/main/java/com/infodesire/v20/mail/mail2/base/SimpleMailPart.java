// Stand-in for the host framework's SimpleMailPart: a text part, or a value (e.g. a document link)
// shown as text.
package com.infodesire.v20.mail.mail2.base;

import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.mail2.MailPart;

public class SimpleMailPart implements MailPart {

  private final Object content;

  public SimpleMailPart( String text ) {
    this.content = text;
  }

  public SimpleMailPart( Value value ) {
    this.content = value;
  }

  public Object getContent() {
    return content;
  }

  public String getText() {
    return content == null ? "" : content.toString();
  }

}
