// Stand-in for the host framework's QueryIf: written from the callers in both parts.
package com.infodesire.v20.datastore;

public class QueryIf {

}
