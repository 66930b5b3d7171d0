package de.norvovex.projectile;

/**
 * A wellformed exception indicating that login failed.
 * Should only be thrown by specific login methods like
 * handledLogin, preLogin or postLogin.
 *
 */
public class LoginException extends ProjectileException
{
    /**
     * Creates new LoginException without specifying detail message.
     */
    public LoginException()
    {
    }
    
    /**
     * Creates new LoginException with specified detail message.
     * @param msg the detail message
     */
    public LoginException(String msg)
    {
        // The message is passed up to ProjectileException and returned by getMessage.
        super(msg);
    }
}
