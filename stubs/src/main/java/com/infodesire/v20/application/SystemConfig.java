// Stand-in for the host framework's SystemConfig: written from the callers in both parts.
package com.infodesire.v20.application;

public class SystemConfig {

}
