// Stand-in for the host framework's DocumentField: written from the callers in both parts.
package com.infodesire.v20.document.template;

public class DocumentField {

}
