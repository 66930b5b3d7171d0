// Stand-in for the host framework's GeneralAccessRights: written from the callers in both parts.
package com.infodesire.v20.access.model;

public class GeneralAccessRights {

}
