// Stand-in for the host framework's DatastoreContainer: written from the callers in both parts.
package com.infodesire.v20.datastore;

public class DatastoreContainer {

}
