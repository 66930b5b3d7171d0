// Stand-in for the host framework's realm of condition configurations: the ConditionConfig documents
// of the Conditions datastore, linked from other entities (e.g. a project transition's condition).
package com.infodesire.v20.condition.config;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.EntityTypes;
import com.infodesire.v20.entity.RealmWorld;
import com.infodesire.v20.entity.base.AbstractEntityRealm;

import java.util.Collections;
import java.util.List;

public class ConditionsRealm extends AbstractEntityRealm {

  public static final EntityType CONDITION_CONFIG = new EntityType() {

    public String getName() {
      return "ConditionConfig";
    }

    public Class getDefaultImplementation() {
      return ConditionConfigImpl.class;
    }

  };

  private static final EntityTypes TYPES = new EntityTypes() {

    public EntityType get( String name ) throws ClassNotFoundException {
      if( !has( name ) ) {
        throw new ClassNotFoundException( name );
      }
      return CONDITION_CONFIG;
    }

    public List getAll() {
      return Collections.singletonList( CONDITION_CONFIG );
    }

    public boolean has( String typeName ) {
      return CONDITION_CONFIG.getName().equals( typeName );
    }

  };

  public ConditionsRealm( Server server, ConditionsDatastoreConfiguration configuration, RealmWorld world ) {
    super( server.getDatastore( ConditionsDatastoreConfiguration.NAME ), world, TYPES );
  }

}
