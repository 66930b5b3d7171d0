// Stand-in for the host framework's SnapshotDatastoreConfiguration: written from the callers in both parts.
package com.infodesire.v20.datastore.impl;

public class SnapshotDatastoreConfiguration {

}
