// Stand-in for the host framework's BsmVersion: written from the callers in both parts.
package com.infodesire.v20.application;

public class BsmVersion {

}
