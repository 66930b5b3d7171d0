// Stand-in for the host framework's BaseTemplateKeyMapper: written from the callers in both parts.
package com.infodesire.v20.document.mapping.keyMapper;

public class BaseTemplateKeyMapper {

}
