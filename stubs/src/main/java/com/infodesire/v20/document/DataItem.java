// Stand-in for the host framework's DataItem: written from the callers in both parts.
package com.infodesire.v20.document;

public class DataItem {

}
