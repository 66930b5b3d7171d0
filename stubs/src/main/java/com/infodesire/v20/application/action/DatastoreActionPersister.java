// Stand-in for the host framework's DatastoreActionPersister: written from the callers in both parts.
package com.infodesire.v20.application.action;

public class DatastoreActionPersister {

}
