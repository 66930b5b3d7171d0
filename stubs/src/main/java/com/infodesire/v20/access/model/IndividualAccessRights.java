// Stand-in for the host framework's IndividualAccessRights: written from the callers in both parts.
package com.infodesire.v20.access.model;

public class IndividualAccessRights {

}
