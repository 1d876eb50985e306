package oracle.expfil.exceptions;

/**
 * Raised when a closing parenthesis is missing or not expected, so the caller can reparse the
 * text as a parenthesized boolean expression.
 */
public class ParenMismatch extends RuntimeException
{
  public ParenMismatch()
  {
    super("Mismatch in parenthesis");
  }
}
