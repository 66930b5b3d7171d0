// Stand-in for the host framework's ValueListImpl: written from the callers in both parts.
package com.infodesire.v20.document.base;

public class ValueListImpl {

}
