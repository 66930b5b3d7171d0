// Stand-in for the host framework's CreateDocumentsNode: written from the callers in both parts.
package com.infodesire.v20.area.base;

public class CreateDocumentsNode {

}
