package de.norvovex.projectile;

/**
 * A wellformed exception for the marvelous Projectile package.
 * Should only be used as a superclass for special exceptions of
 * this package and maybe as a standard exception for error cases
 * where no other more descriptive exception fits.
 *
 */
public class ProjectileException extends Exception
{
    /**
     * Creates new ProjectileException without specifying detail message.
     */
    public ProjectileException()
    {
    }
    
    /**
     * Creates new ProjectileException with specified detail message.
     * @param msg the detail message
     */
    public ProjectileException(String msg)
    {
        // The message goes to Exception and is returned by getMessage. Subclasses such as
        // LoginException pass theirs through here.
        super(msg);
    }
}
