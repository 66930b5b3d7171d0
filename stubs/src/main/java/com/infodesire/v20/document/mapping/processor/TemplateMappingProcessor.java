// Stand-in for the host framework's TemplateMappingProcessor: the mappings between the templates of a
// default datastore and of a custom one (e.g. an LDAP directory); finds the document that corresponds
// to a document of the other side through the mapping's key mapper.
package com.infodesire.v20.document.mapping.processor;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.mapping.TemplateKeyMappingException;
import com.infodesire.v20.document.mapping.keyMapper.BaseTemplateKeyMapper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TemplateMappingProcessor {

  private final Datastore defaultDatastore;
  private final Datastore customDatastore;
  private final List<MappingEntity> entities = new ArrayList<MappingEntity>();
  private Logger logger = Logger.getLogger( TemplateMappingProcessor.class );

  public TemplateMappingProcessor( Datastore defaultDatastore, Datastore customDatastore ) {
    this.defaultDatastore = defaultDatastore;
    this.customDatastore = customDatastore;
  }

  public Datastore getDefaultDatastore() {
    return defaultDatastore;
  }

  public Datastore getCustomDatastore() {
    return customDatastore;
  }

  /**
   * Maps the default template to the custom one; the key mapper class is built with the default and
   * the custom datastore.
   */
  public MappingEntity addMapping( String defaultDSTemplateName, String customDSTemplateName, String keyMapperClass ) {
    BaseTemplateKeyMapper keyMapper;
    try {
      Constructor constructor = null;
      for ( Constructor c : Class.forName( keyMapperClass ).getConstructors() ) {
        if ( c.getParameterTypes().length == 2 )
          constructor = c;
      }
      keyMapper = (BaseTemplateKeyMapper) constructor.newInstance( defaultDatastore, customDatastore );
    } catch ( Exception ex ) {
      throw new TemplateMappingProcessorException( "Cannot create key mapper " + keyMapperClass + ": " + ex, ex );
    }
    MappingEntity entity = new MappingEntity( defaultDSTemplateName, customDSTemplateName, keyMapper );
    entities.add( entity );
    return entity;
  }

  /** The mapping of the template: of the custom datastore if custom, else of the default one. */
  public MappingEntity getMappingEntity( String templateName, boolean custom ) {
    for ( MappingEntity entity : entities ) {
      if ( ( custom ? entity.getCustomDSTemplateName() : entity.getDefaultDSTemplateName() ).equals( templateName ) )
        return entity;
    }
    throw new TemplateMappingProcessorException( "No mapping for template " + templateName );
  }

  /** The document of the custom datastore that corresponds to the default one, among the given. */
  public Document findCustomDSDocument( Document defaultDSDocument, CollectionDocument customDSDocuments ) {
    BaseTemplateKeyMapper keyMapper = getMappingEntity( defaultDSDocument.getType(), false ).getKeyMapper();
    try {
      return keyMapper.identifyCustomDSDocument( defaultDSDocument, customDSDocuments );
    } catch ( TemplateKeyMappingException ex ) {
      logger.debug( "Not identified: " + defaultDSDocument + ": " + ex.getMessage() );
      throw new TemplateMappingProcessorException( ex.getMessage(), ex );
    }
  }

  /** The document of the default datastore that corresponds to the custom one, among the given. */
  public Document findDefaultDSDocument( Document customDSDocument, CollectionDocument defaultDSDocuments ) {
    BaseTemplateKeyMapper keyMapper = getMappingEntity( customDSDocument.getType(), true ).getKeyMapper();
    try {
      return keyMapper.identifyDefaultDSDocument( customDSDocument, defaultDSDocuments );
    } catch ( TemplateKeyMappingException ex ) {
      logger.debug( "Not identified: " + customDSDocument + ": " + ex.getMessage() );
      throw new TemplateMappingProcessorException( ex.getMessage(), ex );
    }
  }

  public Logger getLogger() {
    return logger;
  }

  public void setLogger( Class owner, Logger logger ) {
    this.logger = logger;
  }

}
