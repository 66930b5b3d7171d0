// Stand-in for the host framework's ExplicitMigration: written from the callers in both parts.
package com.infodesire.v20.access.acl.migration;

public class ExplicitMigration {

}
