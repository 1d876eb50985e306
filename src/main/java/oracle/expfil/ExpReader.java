package oracle.expfil;

import java.io.Reader;

/**
 * Reads the characters of one expression and tells how many have been read, so the tokenizer can
 * find a token in the raw text and move past it.
 */
public class ExpReader extends Reader
{
  private char[] chars;
  private int    currentPos;

  public ExpReader(char[] chars)
  {
    this.chars = chars;
    currentPos = 0;
  }

  public int read()
  {
    if (currentPos >= chars.length)
      return -1;
    return chars[currentPos++];
  }

  public int read(char[] cbuf, int off, int len)
  {
    if (currentPos >= chars.length)
      return -1;
    int count = Math.min(len, chars.length - currentPos);
    System.arraycopy(chars, currentPos, cbuf, off, count);
    currentPos += count;
    return count;
  }

  /* number of characters read so far */
  public int getCurrentPos()
  {
    return currentPos;
  }

  public void setCurrentPos(int pos)
  {
    currentPos = pos;
  }

  /* nothing more is read after close */
  public void close()
  {
    currentPos = chars.length;
  }
}
