// Stand-in for the host framework's Action_AddDefaultDSDocument: written from the callers in both parts.
package com.infodesire.v20.document.mapping.action;

public class Action_AddDefaultDSDocument {

}
