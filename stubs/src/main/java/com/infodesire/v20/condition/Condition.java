// Stand-in for the host framework's Condition: written from the callers in both parts.
package com.infodesire.v20.condition;

public interface Condition {

}
