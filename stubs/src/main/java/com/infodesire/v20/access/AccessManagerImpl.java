// Stand-in for the host framework's AccessManagerImpl: written from the callers in both parts.
package com.infodesire.v20.access;

public class AccessManagerImpl {

}
