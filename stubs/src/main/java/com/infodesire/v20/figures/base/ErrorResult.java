// Stand-in for the host framework's ErrorResult: written from the callers in both parts.
package com.infodesire.v20.figures.base;

public class ErrorResult {

}
