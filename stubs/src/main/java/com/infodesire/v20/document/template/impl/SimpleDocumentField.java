// Stand-in for the host framework's SimpleDocumentField: written from the callers in both parts.
package com.infodesire.v20.document.template.impl;

public class SimpleDocumentField {

}
