// Stand-in for the host framework's DocumentNamedDataSupport: written from the callers in both parts.
package com.infodesire.v20.entity.base;

public class DocumentNamedDataSupport {

}
