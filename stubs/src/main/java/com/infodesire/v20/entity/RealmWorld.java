// Stand-in for the host framework's RealmWorld: written from the callers in both parts.
package com.infodesire.v20.entity;

public class RealmWorld {

}
