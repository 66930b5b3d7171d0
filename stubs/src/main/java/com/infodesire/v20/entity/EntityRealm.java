// Stand-in for the host framework's EntityRealm: written from the callers in both parts.
package com.infodesire.v20.entity;

public class EntityRealm {

}
