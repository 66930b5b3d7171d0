// Stand-in for the host framework's TemplateKeyMappingException: written from the callers in both parts.
package com.infodesire.v20.document.mapping;

public class TemplateKeyMappingException extends com.infodesire.v20.util.BaseException {

  public TemplateKeyMappingException() {
    super();
  }

  public TemplateKeyMappingException( String message ) {
    super( message );
  }

  public TemplateKeyMappingException( String message, Throwable cause ) {
    super( message, cause );
  }

  public TemplateKeyMappingException( Throwable cause ) {
    super( cause );
  }

}
