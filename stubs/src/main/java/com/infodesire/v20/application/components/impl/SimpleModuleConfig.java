// Stand-in for the host framework's SimpleModuleConfig: written from the callers in both parts.
package com.infodesire.v20.application.components.impl;

public class SimpleModuleConfig {

}
