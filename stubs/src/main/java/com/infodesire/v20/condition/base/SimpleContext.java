// Stand-in for the host framework's SimpleContext: written from the callers in both parts.
package com.infodesire.v20.condition.base;

public class SimpleContext {

}
