// Stand-in for the host framework's NamedDataSupport: written from the callers in both parts.
package com.infodesire.v20.entity.base;

public class NamedDataSupport {

}
