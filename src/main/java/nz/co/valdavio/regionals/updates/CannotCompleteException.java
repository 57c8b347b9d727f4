/*
 * A checked exception that carries a message and, optionally, the cause that stopped the work.
 */
package nz.co.valdavio.regionals.updates;

/**
 * Thrown when a process such as the version validation
 * could not be completed.
 */
public class CannotCompleteException extends Exception
{
    /**
     * Fixed version for Java serialisation of this exception.
     */
    private static final long serialVersionUID = 1L;

    public CannotCompleteException(String pMessage)
    {
        super(pMessage);
    }

    public CannotCompleteException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
