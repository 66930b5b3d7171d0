// Stand-in for the host framework's AbstractDocumentListPlugin: written from the callers in both parts.
package com.infodesire.v20.intro.my.impl;

public class AbstractDocumentListPlugin {

}
