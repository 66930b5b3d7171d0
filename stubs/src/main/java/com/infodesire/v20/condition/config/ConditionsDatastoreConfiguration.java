// Stand-in for the host framework's ConditionsDatastoreConfiguration: the server component that
// sets up the "Conditions" datastore of condition configurations.
package com.infodesire.v20.condition.config;

public class ConditionsDatastoreConfiguration {

}
