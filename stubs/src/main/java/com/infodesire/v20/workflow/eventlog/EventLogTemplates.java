// Stand-in for the host framework's EventLogTemplates: the document templates of event log entries;
// the stand-in's event log keeps its entries without documents, so it holds none.
package com.infodesire.v20.workflow.eventlog;

import com.infodesire.v20.document.template.TemplateContainer;

public class EventLogTemplates extends TemplateContainer {

}
