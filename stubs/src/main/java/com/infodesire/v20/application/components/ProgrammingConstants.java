// Stand-in for the host framework's ProgrammingConstants: marks a type-safe enumeration component
// that publishes its names as a collection.
package com.infodesire.v20.application.components;

public interface ProgrammingConstants {

}
