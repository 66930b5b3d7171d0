// Stand-in for the host framework's BasicResult: written from the callers in both parts.
package com.infodesire.v20.figures.base;

public class BasicResult {

}
