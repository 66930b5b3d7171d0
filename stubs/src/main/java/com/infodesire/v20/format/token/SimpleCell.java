// Stand-in for the host framework's SimpleCell: written from the callers in both parts.
package com.infodesire.v20.format.token;

public class SimpleCell {

}
