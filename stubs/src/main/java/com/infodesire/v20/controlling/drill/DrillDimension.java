// Stand-in for the host framework's DrillDimension: written from the callers in both parts.
package com.infodesire.v20.controlling.drill;

public interface DrillDimension {

}
