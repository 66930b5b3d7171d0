// Stand-in for the host framework's EntityAddress: written from the callers in both parts.
package com.infodesire.v20.entity;

public class EntityAddress {

}
