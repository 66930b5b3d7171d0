// Stand-in for the host framework's ConditionConfig: the configuration entity of a condition (the
// name it is found by).
package com.infodesire.v20.condition;

import com.infodesire.v20.entity.Entity;

public interface ConditionConfig extends Entity {

  String getName();

}
