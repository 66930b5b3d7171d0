// Stand-in for the host framework's MappingAction: written from the callers in both parts.
package com.infodesire.v20.document.mapping.action;

public class MappingAction {

}
