// Stand-in for the host framework's BinaryBooleanOperator: written from the callers in both parts.
package com.infodesire.v20.common.constants;

public class BinaryBooleanOperator {

}
