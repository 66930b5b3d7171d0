// Stand-in for the host framework's mapping entity: how documents of a default datastore template
// correspond to documents of a custom datastore template: which fields carry over and which key mapper
// pairs the documents.
package com.infodesire.v20.document.mapping.processor;

import com.infodesire.v20.document.mapping.keyMapper.BaseTemplateKeyMapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class MappingEntity {

  private final String defaultDSTemplateName;
  private final String customDSTemplateName;
  private final BaseTemplateKeyMapper keyMapper;
  private final Map<String, String> fields = new LinkedHashMap<String, String>();

  public MappingEntity( String defaultDSTemplateName, String customDSTemplateName, BaseTemplateKeyMapper keyMapper ) {
    this.defaultDSTemplateName = defaultDSTemplateName;
    this.customDSTemplateName = customDSTemplateName;
    this.keyMapper = keyMapper;
  }

  public String getDefaultDSTemplateName() {
    return defaultDSTemplateName;
  }

  public String getCustomDSTemplateName() {
    return customDSTemplateName;
  }

  public BaseTemplateKeyMapper getKeyMapper() {
    return keyMapper;
  }

  /** The default datastore field takes the value of the custom datastore field. */
  public MappingEntity addField( String defaultDSField, String customDSField ) {
    fields.put( defaultDSField, customDSField );
    return this;
  }

  /** Default datastore field to custom datastore field. */
  public Map<String, String> getFields() {
    return fields;
  }

}
