// Stand-in for the host framework's TimedActionInterface: written from the callers in both parts.
package com.infodesire.v20.util;

public interface TimedActionInterface {

}
