// Stand-in for the host framework's DrillDimension: a dimension a controlling report can drill down
// by (customer, employee, project ...).
package com.infodesire.v20.controlling.drill;

public interface DrillDimension {

}
