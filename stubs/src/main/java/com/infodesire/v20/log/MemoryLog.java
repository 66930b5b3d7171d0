// Stand-in for the host framework's MemoryLog: written from the callers in both parts.
package com.infodesire.v20.log;

public class MemoryLog {

}
