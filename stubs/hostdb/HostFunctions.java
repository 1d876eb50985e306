/*
 * Stand-in for the host database's SQL functions that the stored procedures' SQL calls, made
 * known to H2 by hostdb.sql: SYS_CONTEXT and the constructors of the collection types
 * EXF$INDEXOPER and RLM$EQUALATTR.
 */
package hostdb;

import java.sql.Connection;
import java.sql.SQLException;

public class HostFunctions
{
  /* SYS_CONTEXT('USERENV', 'CURRENT_USER'): the session's user */
  public static String sysContext(Connection conn, String namespace, String parameter)
    throws SQLException
  {
    if (namespace.equalsIgnoreCase("USERENV") && parameter.equalsIgnoreCase("CURRENT_USER"))
      return conn.getMetaData().getUserName();
    return null;
  }

  /* a collection type's constructor: an array of its arguments */
  public static String[] collection(String... values)
  {
    return values;
  }
}
