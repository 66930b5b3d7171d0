// Stand-in for the host framework's EntityType: written from the callers in both parts.
package com.infodesire.v20.entity;

public interface EntityType {

}
