// Stand-in for the host framework's CSVDocument: written from the callers in both parts.
package com.infodesire.v20.datastore.text;

public class CSVDocument {

}
