// Stand-in for the host framework's DefaultDocumentBasedModuleConfig: written from the callers in both parts.
package com.infodesire.v20.application.components.impl;

public class DefaultDocumentBasedModuleConfig {

}
