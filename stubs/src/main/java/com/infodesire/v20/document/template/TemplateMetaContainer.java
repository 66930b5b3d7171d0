// Stand-in for the host framework's TemplateMetaContainer: written from the callers in both parts.
package com.infodesire.v20.document.template;

public class TemplateMetaContainer {

}
