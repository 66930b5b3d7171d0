// Stand-in for the host framework's NamedPeriod: written from the callers in both parts.
package com.infodesire.v20.common.constants;

public class NamedPeriod {

}
