package wisdom.xml.db;

import java.util.Hashtable;

public class DB {

 /**
  *  The value of column name in row, "" when the row has none.
  */
  public static String getString (String name, Hashtable row)
  {
      Object value = row.get(name);
      return value == null ? "" : value.toString();
  }

} // class
