// Stand-in for the host framework's AccessControlKey: written from the callers in both parts.
package com.infodesire.v20.access.acl;

public class AccessControlKey {

}
