// Stand-in for the host framework's condition configuration entity: a ConditionConfig document of the
// Conditions datastore; its Name is the name the condition is found by.
package com.infodesire.v20.condition.config;

import com.infodesire.v20.condition.ConditionConfig;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;

public class ConditionConfigImpl extends AbstractEntityImpl implements ConditionConfig {

  public ConditionConfigImpl( EntityRealm realm, Document document ) {
    super( realm, ConditionsRealm.CONDITION_CONFIG, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Name" );
  }

  public String getName() {
    return data.stringValue( "Name" );
  }

}
