// Stand-in for the host framework's ShellApplication: written from the callers in both parts.
package com.infodesire.v20.application;

public class ShellApplication {

}
