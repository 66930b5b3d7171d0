/*
 * Declares an empty public class that holds no fields, methods or state.
 */
package de.norvovex.projectile;

public class ProjectileAddressbook {

}
