// Stand-in for the host framework's SimpleModuleConfig: base of a module configuration held in
// fields.
package com.infodesire.v20.application.components.impl;

public class SimpleModuleConfig {

}
