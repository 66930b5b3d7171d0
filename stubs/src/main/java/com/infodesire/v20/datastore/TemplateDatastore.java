// Stand-in for the host framework's TemplateDatastore: written from the callers in both parts.
package com.infodesire.v20.datastore;

public class TemplateDatastore {

}
