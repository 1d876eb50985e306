/*
 * Stand-in for the host database's server-side JDBC driver, which can't be had here. It serves
 * "jdbc:default:connection:", the connection of the SQL call that runs a stored procedure, on the
 * stand-in database H2 (MODE=Oracle;DEFAULT_CONNECTION=TRUE).
 *
 * Inside a SQL call it hands on H2's default connection of that call and keeps it for the thread,
 * since H2 clears it when any nested Java function returns. Outside any SQL call (the main
 * methods) it opens the database that the system property hostdb.url names. On the connection it
 * gives, close() does nothing, and the SQL given to prepareStatement and to the execute calls of
 * its statements has the host's :N bind markers turned into ? and ROWID read as H2's _ROWID_.
 */
package hostdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DefaultConnectionDriver implements Driver, InvocationHandler
{
  public static final String URL = "jdbc:default:connection:";
  public static final String URL_PROPERTY = "hostdb.url";

  private static ThreadLocal threadConn = new ThreadLocal();

  private Object target;   // the H2 connection or statement a proxy hands on to

  static
  {
    try
    {
      DriverManager.registerDriver(new DefaultConnectionDriver());
    }
    catch (SQLException se)
    {
      throw new ExceptionInInitializerError(se);
    }
  }

  public DefaultConnectionDriver()
  {
  }

  private DefaultConnectionDriver(Object target)
  {
    this.target = target;
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;

    Connection conn = null;
    try
    {
      conn = DriverManager.getConnection("jdbc:default:connection");
    }
    catch (SQLException se)
    {
      // not inside a SQL call, or H2 has cleared the call's connection
      conn = (Connection)threadConn.get();
      if (conn != null && !conn.isClosed())
        return conn;
      String dbUrl = System.getProperty(URL_PROPERTY);
      if (dbUrl == null)
        throw new SQLException("No SQL call on this thread and no " + URL_PROPERTY + " set");
      conn = DriverManager.getConnection(dbUrl);
    }
    conn = (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(),
                   new Class[] { Connection.class }, new DefaultConnectionDriver(conn));
    threadConn.set(conn);
    return conn;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();

    if (target instanceof Connection && name.equals("close"))
      return null;
    if ((name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")) &&
        args != null && args[0] instanceof String)
      args[0] = toH2((String)args[0]);

    Object ret;
    try
    {
      ret = method.invoke(target, args);
    }
    catch (InvocationTargetException ite)
    {
      throw ite.getCause();
    }
    if (name.equals("createStatement"))
      ret = Proxy.newProxyInstance(Statement.class.getClassLoader(),
                   new Class[] { Statement.class }, new DefaultConnectionDriver(ret));
    return ret;
  }

  /**
   * Turns :N outside quotes into ? and the word ROWID into _ROWID_ under the label ROWID.
   */
  static String toH2(String sql)
  {
    StringBuffer sb = new StringBuffer();
    char quote = 0;
    int i = 0;

    while (i < sql.length())
    {
      char c = sql.charAt(i);
      if (quote != 0)
      {
        if (c == quote)
          quote = 0;
      }
      else if (c == '\'' || c == '"')
        quote = c;
      else if (c == ':' && i + 1 < sql.length() && Character.isDigit(sql.charAt(i + 1)))
      {
        for (i++; i < sql.length() && Character.isDigit(sql.charAt(i)); i++);
        sb.append('?');
        continue;
      }
      else if (isNamePart(c))
      {
        int end = i;
        while (end < sql.length() && isNamePart(sql.charAt(end)))
          end++;
        String word = sql.substring(i, end);
        sb.append(word.equalsIgnoreCase("ROWID") ? "_ROWID_ AS ROWID" : word);
        i = end;
        continue;
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  private static boolean isNamePart(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }

  public boolean acceptsURL(String url)
  {
    return URL.equals(url);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
