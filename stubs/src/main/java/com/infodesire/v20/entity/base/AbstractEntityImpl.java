// Stand-in for the host framework's AbstractEntityImpl: written from the callers in both parts.
package com.infodesire.v20.entity.base;

public class AbstractEntityImpl {

}
