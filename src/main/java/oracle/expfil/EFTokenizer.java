/*
 * Splits expression text into tokens with java.io.StreamTokenizer over an ExpReader. It then uses
 * the reader's position to recover quoted SQL names and literals from the raw text, including
 * literals with doubled single quotes. markEFT records a position, and resetEFT restarts
 * tokenizing from there in a new instance. Both of these, like the SQL helpers, index into expr,
 * so the tokenizer must be built from a String.
 */
package oracle.expfil;

import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.expfil.exceptions.UnrecoverableError;

public class EFTokenizer extends StreamTokenizer
{
  private ExpReader   expRead;
  public String       expr; 
  private int         markIndex = 0;

  static private int POS_ADJ = 0;
   static {
     String javaVer = System.getProperty("java.version");
     // The marked position is reduced by 1 when java.version starts with 1.1 or 1.2.1, and is left
     // as read otherwise.
     POS_ADJ = ( javaVer.startsWith("1.1") ||
                 javaVer.startsWith("1.2.1") )?1:0;

  }
       

  public EFTokenizer(String exprText)
  {
    this(new ExpReader(exprText.toCharArray()));
    expr = exprText;
  }

  public EFTokenizer(ExpReader expReader)
  {
    super(expReader);
    expRead = expReader;

    /* Parse symbols only. Concat words to names later */
    eolIsSignificant(false);
    ordinaryChar('/');
    ordinaryChar('-');
    ordinaryChar('.');  // handle '.' and '-' symb as num period

    quoteChar('\'');
    quoteChar('"');
    // Removing numeric parsing and making digits word characters means that 12 or a1_$ come back
    // as TT_WORD with sval set, never as TT_NUMBER.
    ordinaryChars('0','9');

    wordChars('0','9');
    wordChars('_','_');
    wordChars('$','$');
  }

  public int nextToken()
  {
     try {
        return super.nextToken();
     } catch (IOException ioe) {
          throw new UnrecoverableError("Stream tokenizer error " + ioe.getMessage());
     }
  }

  public void markEFT()
  {
    /* Mark the token postion  */
    markIndex = expRead.getCurrentPos()-POS_ADJ;
  }

  /**
   * The new tokenizer starts at the marked offset of the original text, and the old reader is
   * closed, so callers must continue with the returned instance.
   */
  public static EFTokenizer resetEFT(EFTokenizer eft)
  {
    EFTokenizer ret;
    
    /* reset position to  last marked location*/
    ret =  new EFTokenizer(eft.expr.substring(eft.markIndex));
    eft.expRead.close();
    return ret;
  }

  public String getSQLCasenName()
  {
    // A name is accepted when the character just before the reader position is a double quote; an
    // empty name "" needs both preceding characters to be quotes. Anything else throws, and the
    // result re-wraps sval in its quote character.
    if (sval.length() != 0  &&
        expr.charAt(expRead.getCurrentPos()-1) == '"')
    {
     return (char)ttype + sval + (char)ttype;
    }
    else if (sval.length() == 0 &&
             expRead.getCurrentPos() >= 2 &&
             expr.charAt(expRead.getCurrentPos()-2) == '"' &&
             expr.charAt(expRead.getCurrentPos()-1) == '"' )
    {
     return (char)ttype + sval + (char)ttype;
    }
    else
     throw new UnrecoverableError("Invalid SQL name");
  }


  public String getSQLLiteral()
  {
    int startPos, endPos;
    int exprlen = expr.length();

    // A literal whose closing quote is not followed by another quote is returned as read;
    // otherwise the text is rescanned from expr.
    if ( ttype != '\'' ||   // if issue within the first quote
         // return seperately 
           (sval.length() != 0 &&  // if issue withing the 2nd quote
            expr.charAt(expRead.getCurrentPos()-1) == '\'' &&
            (exprlen == expRead.getCurrentPos() || 
             expr.charAt(expRead.getCurrentPos()) != '\'')))
    {
      return (char)ttype + sval + (char)ttype;
    }
    else {
      // Example: for x = 'it''s', the tokenizer stops with the reader just past the quote at 7.
      // startPos is 8 - 1 - 2 = 5, and the first quote found is at 7. Its neighbour at 8 is also a
      // quote, so the search resumes at 9 and finds 10. The result is the substring from 4 to 11,
      // 'it''s', and the reader moves to 11.
      startPos = expRead.getCurrentPos() - 1 - sval.length(); 
      endPos = expr.indexOf('\'', startPos);
      while ((endPos > 0 && endPos < (exprlen -1)) &&
             expr.charAt(endPos+1)=='\'')
        endPos = expr.indexOf('\'', endPos +2);

      if (endPos <= 0)
          throw new UnrecoverableError("getSQLLiteral: " + 
                "Error parsing a literal with missing quote");

      /* we should check more here to make sure that there are other */
      /* mismatching quotes towards the end of the predicate         */
      if (sval.length() == 0 &&  // if issue withing the 2nd quote
            (expRead.getCurrentPos() < 2 ||
             expr.charAt(expRead.getCurrentPos()-2) != '\''))
        throw new UnrecoverableError("getSQLLiteral: " + 
                "Error parsing a literal with missing quote");
       
      expRead.setCurrentPos(endPos+1);
      return expr.substring(startPos-1, endPos+1);
    }
  }
}
