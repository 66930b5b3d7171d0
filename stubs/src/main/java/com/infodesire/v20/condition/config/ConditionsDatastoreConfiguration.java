// Stand-in for the host framework's ConditionsDatastoreConfiguration: written from the callers in both parts.
package com.infodesire.v20.condition.config;

public class ConditionsDatastoreConfiguration {

}
