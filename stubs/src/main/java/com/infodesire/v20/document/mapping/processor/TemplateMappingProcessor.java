// Stand-in for the host framework's TemplateMappingProcessor: written from the callers in both parts.
package com.infodesire.v20.document.mapping.processor;

public class TemplateMappingProcessor {

}
