// Stand-in for the host framework's script ObjectFactory: the object scripts get as "factory" to make
// framework objects.
package com.infodesire.v20.scripting.javascript;

public class ObjectFactory {

}
