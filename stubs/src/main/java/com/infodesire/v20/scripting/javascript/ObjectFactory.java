// Stand-in for the host framework's ObjectFactory: written from the callers in both parts.
package com.infodesire.v20.scripting.javascript;

public class ObjectFactory {

}
