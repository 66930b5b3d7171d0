// Stand-in for the host framework's AccessControlList: written from the callers in both parts.
package com.infodesire.v20.access.acl;

public class AccessControlList {

}
