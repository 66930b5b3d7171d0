// Stand-in for the host framework's SimpleMemoryLog: written from the callers in both parts.
package com.infodesire.v20.log.base;

public class SimpleMemoryLog {

}
