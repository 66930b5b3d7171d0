// Stand-in for the host framework's EventLog: written from the callers in both parts.
package com.infodesire.v20.workflow.eventlog;

public class EventLog {

}
