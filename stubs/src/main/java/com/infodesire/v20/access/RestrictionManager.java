// Stand-in for the host framework's RestrictionManager: written from the callers in both parts.
package com.infodesire.v20.access;

public class RestrictionManager {

}
