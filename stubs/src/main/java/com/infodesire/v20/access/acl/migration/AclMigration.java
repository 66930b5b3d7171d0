// Stand-in for the host framework's AclMigration: written from the callers in both parts.
package com.infodesire.v20.access.acl.migration;

public class AclMigration {

}
