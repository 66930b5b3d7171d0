// Stand-in for the host framework's AbstractComponentRepository: written from the callers in both parts.
package com.infodesire.v20.application.components.impl;

public class AbstractComponentRepository {

}
