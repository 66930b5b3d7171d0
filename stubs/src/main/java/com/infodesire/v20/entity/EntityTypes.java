// Stand-in for the host framework's EntityTypes: written from the callers in both parts.
package com.infodesire.v20.entity;

public interface EntityTypes {

}
