// Stand-in for the host framework's figure Result: the value of a figure with the time it was
// computed.
package com.infodesire.v20.figures;

import com.infodesire.v20.document.base.SimpleDatedValue;

public interface Result {

  ResultId getResultId();

  SimpleDatedValue getValue();

}
