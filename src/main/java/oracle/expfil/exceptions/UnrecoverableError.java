package oracle.expfil.exceptions;

/**
 * Raised when an expression or clause cannot be processed any further; the message says why.
 */
public class UnrecoverableError extends RuntimeException
{
  public UnrecoverableError(String message)
  {
    super(message);
  }
}
