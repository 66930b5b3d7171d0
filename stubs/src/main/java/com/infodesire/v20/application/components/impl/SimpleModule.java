// Stand-in for the host framework's SimpleModule: written from the callers in both parts.
package com.infodesire.v20.application.components.impl;

public class SimpleModule {

}
