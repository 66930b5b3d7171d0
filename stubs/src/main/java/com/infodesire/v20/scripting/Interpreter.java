// Stand-in for the host framework's Interpreter: written from the callers in both parts.
package com.infodesire.v20.scripting;

public class Interpreter {

}
