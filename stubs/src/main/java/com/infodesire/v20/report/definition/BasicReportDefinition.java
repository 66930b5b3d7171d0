// Stand-in for the host framework's BasicReportDefinition (newer API): a report definition made
// for an application by name or from a sample document.
package com.infodesire.v20.report.definition;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.report.ReportDefinition;

public class BasicReportDefinition extends ReportDefinition {

  protected Application application;

  public BasicReportDefinition( String name, Application application ) {
    super( name );
    this.application = application;
  }

  /** A definition stored as a document (see toDocument), or one showing a sample's fields. */
  public BasicReportDefinition( Document document ) {
    super( isDefinitionDocument( document ) ? null : document );
    if( isDefinitionDocument( document ) ) fromDocument( document );
  }

  protected BasicReportDefinition( Application application, String name, Document template ) {
    super( name, template );
    this.application = application;
  }

}
