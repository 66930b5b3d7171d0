// Stand-in for the host framework's FlowDatastoreConfiguration: the server component that sets up
// the "Flow" datastore.
package com.infodesire.v20.flow.config;

public class FlowDatastoreConfiguration {

}
