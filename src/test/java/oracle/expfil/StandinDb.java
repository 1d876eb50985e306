package oracle.expfil;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * A test's session of user SCOTT on a new stand-in database with the dictionary and call specs
 * loaded.
 */
public class StandinDb extends ExternalResource
{
  public Connection conn;

  protected void before() throws SQLException
  {
    open(System.getProperty("standin.url"), "SCOTT");
  }

  public void open(String url, String user) throws SQLException
  {
    conn = DriverManager.getConnection(url, user, "");
  }

  /* runs the statements of a script, separated by ';' at line ends */
  public void run(String script) throws SQLException
  {
    Statement st = conn.createStatement();
    for (String sql : script.split(";\\s*\n"))
      if (sql.trim().length() > 0)
        st.execute(sql);
    st.close();
  }

  /* the value of a function call */
  public String call(String call) throws SQLException
  {
    Statement st = conn.createStatement();
    ResultSet rs = st.executeQuery("CALL " + call);
    rs.next();
    String ret = rs.getString(1);
    st.close();
    return ret;
  }

  /* each row as its values joined by '|' */
  public List<String> rows(String query) throws SQLException
  {
    List<String> rows = new ArrayList<String>();
    Statement st = conn.createStatement();
    ResultSet rs = st.executeQuery(query);
    int n = rs.getMetaData().getColumnCount();
    while (rs.next())
    {
      StringBuffer sb = new StringBuffer();
      for (int i = 1; i <= n; i++)
      {
        Object v = rs.getObject(i);
        if (v instanceof Array)
          v = Arrays.asList((Object[])((Array)v).getArray());
        sb.append(i > 1 ? "|" : "").append(v);
      }
      rows.add(sb.toString());
    }
    st.close();
    return rows;
  }

  protected void after()
  {
    try
    {
      conn.close();
    }
    catch (SQLException se)
    {
    }
  }
}
