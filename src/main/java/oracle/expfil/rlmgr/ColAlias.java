package oracle.expfil.rlmgr;

/**
 * The event prefix of an ORDER BY column reference and the alias that replaces it.
 */
public class ColAlias
{
  public String prefix;
  public String alias;

  public ColAlias(String prefix, String alias)
  {
    this.prefix = prefix;
    this.alias = alias;
  }
}
