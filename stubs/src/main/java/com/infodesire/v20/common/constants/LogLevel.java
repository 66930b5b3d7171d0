// Stand-in for the host framework's LogLevel: written from the callers in both parts.
package com.infodesire.v20.common.constants;

public class LogLevel {

}
