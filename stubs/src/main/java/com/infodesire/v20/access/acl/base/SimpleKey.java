// Stand-in for the host framework's SimpleKey: written from the callers in both parts.
package com.infodesire.v20.access.acl.base;

public class SimpleKey {

}
