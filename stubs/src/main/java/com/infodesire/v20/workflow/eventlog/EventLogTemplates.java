// Stand-in for the host framework's EventLogTemplates: written from the callers in both parts.
package com.infodesire.v20.workflow.eventlog;

public class EventLogTemplates {

}
