// Stand-in for the host framework's Entity: written from the callers in both parts.
package com.infodesire.v20.entity;

public interface Entity {

}
