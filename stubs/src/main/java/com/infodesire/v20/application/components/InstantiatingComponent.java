// Stand-in for the host framework's InstantiatingComponent: written from the callers in both parts.
package com.infodesire.v20.application.components;

public interface InstantiatingComponent {

}
