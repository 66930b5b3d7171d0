// Stand-in for the host framework's QueryDefaultInputCreator: written from the callers in both parts.
package com.infodesire.v20.application;

public interface QueryDefaultInputCreator {

}
