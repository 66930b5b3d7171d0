// Stand-in for the host framework's RootKey: written from the callers in both parts.
package com.infodesire.v20.access.acl;

public class RootKey {

}
