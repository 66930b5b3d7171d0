// Stand-in for the host framework's StandardReport: the standard report definition of a row
// template, one column a template field.
package com.infodesire.v20.report.definition;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

public class StandardReport extends BasicReportDefinition {

  public StandardReport( Application application, String name, Document template ) {
    super( application, name, template );
  }

}
