// Stand-in for the host framework's ValueList: written from the callers in both parts.
package com.infodesire.v20.document;

public class ValueList {

}
