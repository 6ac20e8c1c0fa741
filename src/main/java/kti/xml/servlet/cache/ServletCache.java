package kti.xml.servlet.cache;

import java.util.Hashtable;

/**
 *  Keeps each value for at most maxTime ms; shared by all requests, so synchronized.
 */
public class ServletCache {

  private long       maxTime;
  private Hashtable  values    = new Hashtable();
  private Hashtable  putTimes  = new Hashtable();

  public ServletCache (long maxTime)
  {
      this.maxTime = maxTime;
  }

  /** in seconds */
  public long getMaxTime ()
  {
      return maxTime / 1000;
  }

  public boolean isCacheActive ()
  {
      return maxTime > 0;
  }

  public synchronized void subPut (String key, Object value)
  {
      values.put(key, value);
      putTimes.put(key, Long.valueOf(System.currentTimeMillis()));
  }

  /** An entry older than maxTime is dropped and counts as absent. */
  public synchronized boolean containsKey (String key)
  {
      Long putTime = (Long) putTimes.get(key);
      if (putTime == null)
          return false;
      if (System.currentTimeMillis() - putTime.longValue() < maxTime)
          return true;
      values.remove(key);
      putTimes.remove(key);
      return false;
  }

  public synchronized Object get (String key)
  {
      return values.get(key);
  }

} // class
