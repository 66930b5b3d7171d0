// Stand-in for the host framework's TemplateMappingProcessorException: written from the callers in both parts.
package com.infodesire.v20.document.mapping.processor;

public class TemplateMappingProcessorException extends com.infodesire.v20.util.BaseException {

  public TemplateMappingProcessorException() {
    super();
  }

  public TemplateMappingProcessorException( String message ) {
    super( message );
  }

  public TemplateMappingProcessorException( String message, Throwable cause ) {
    super( message, cause );
  }

  public TemplateMappingProcessorException( Throwable cause ) {
    super( cause );
  }

}
