// Stand-in for the host framework's Sorting: written from the callers in both parts.
package com.infodesire.v20.document;

public class Sorting {

}
