// Stand-in for the host framework's Addressbook: written from the callers in both parts.
package com.infodesire.v20.access;

public class Addressbook {

}
