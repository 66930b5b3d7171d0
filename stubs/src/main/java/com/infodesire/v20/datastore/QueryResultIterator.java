// Stand-in for the host framework's QueryResultIterator: written from the callers in both parts.
package com.infodesire.v20.datastore;

public class QueryResultIterator {

}
