// Stand-in for the host framework's FlowDatastoreConfiguration: written from the callers in both parts.
package com.infodesire.v20.flow.config;

public class FlowDatastoreConfiguration {

}
