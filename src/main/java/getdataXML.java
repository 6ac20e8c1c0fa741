/*
 * Serves one file stored inside a zip archive, choosing it by looking up a row in an XML table
 * that the archive holds, with every selector taken from the request path. init stores the archive
 * folder in static fields that all requests share. doGet splits the path, resolves the archive
 * with resolveZipFile, loads the XML, takes the first matching row and streams the named entry to
 * the client. Each streamed body is also kept in a static cache keyed by the raw path, so a repeat
 * request can be answered from the cache instead of the archive.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kti.xml.servlet.cache.ServletCache;

import netscape.server.applet.URIUtil;

import org.w3c.dom.Document;

import wisdom.xml.db.DB;
import wisdom.xml.file.XMLFile;
import wisdom.xml.file.ZIPFile;

public class getdataXML extends HttpServlet {

  /**
   * Set by init when the init parameter is absent; doGet then answers every request except the
   * about page with a plain-text message.
   */
  static  boolean 
          no_zip_path_file;   // if on then the zip file path is not specified

  static  String     
          zipFilePath                 = "";

  static  Hashtable  /* of DB connections */
          DBConnections               = new Hashtable();  
  static  Hashtable
          NATables                    = new Hashtable();

 /**
  *  outputCache simple cache for output
  */
  static ServletCache outputCache     = new ServletCache(600000L);

 /**
  *  init reads the zip folder from the init parameter zipFilePath
  */
  public void
 init () throws ServletException
  {
      String path = getInitParameter("zipFilePath");
      // Absence is recorded separately, so an empty parameter still counts as specified and later
      // resolves against the current directory.
      no_zip_path_file = (path == null);
      zipFilePath = no_zip_path_file ? "" : path;
  }

  public void
 doGet (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
      ServletOutputStream out = res.getOutputStream();

      // Get parameters
      String 
          ipath = req.getPathInfo(),
          table = "";
      StringTokenizer st= null;
      // A missing or bare "/" path shows the about page; otherwise the first segment names the
      // table and st stays positioned on the next segment.
      if (ipath == null || ipath.trim().equals("/") ) 
      {
           table = "about"; 
      } else
      {
           // TABLE/DATA/ATTR/VAL/TYPE/EXT/ZIPFILE
           st= new StringTokenizer(ipath, "/", false);
           table = URIUtil.urlUnescape (st.nextToken());
      }
      
      if (table.equals("about"))
      {
          res.setContentType("text/html");
          out.println("<html><head><title>GetdataXML</title></head><body>");
          out.println("<font=\"arial\">CACHE TIMEOUT</font><br>");
          out.println(outputCache.getMaxTime()+" seconds<p>");
          out.println("<HR>");
          out.println("<i>Servlet: getdataXML, version 1.00, 1999-04-30, by J.D.</i>");
          out.println("</body></html>");
          return;
      }

      if (no_zip_path_file)
      {
          res.setContentType("text/plain");
          out.println("Zip file path not specified.");
          out.println("Exiting...");
          return;
      }

      // The six remaining segments are read in order (data attribute, attribute name, attribute
      // value, MIME type, MIME subtype, archive name), and each is URL-unescaped.
      String     dataAttr      = URIUtil.urlUnescape (st.nextToken());
      String     attrName      = URIUtil.urlUnescape (st.nextToken());
      String     attrValue     = URIUtil.urlUnescape (st.nextToken());

      String     fileType      = URIUtil.urlUnescape (st.nextToken());
      String     fileExt       = URIUtil.urlUnescape (st.nextToken());

      String     zipFileName   = URIUtil.urlUnescape (st.nextToken());

      File zipFileLocation = resolveZipFile(zipFileName);
      if (zipFileLocation == null)
      {
          res.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
      }

      // For example, the segments "image" and "gif" give the content type image/gif.
      res.setContentType(fileType+"/"+fileExt);

      // Condition for the table lookup
      String condition =attrName+"="+attrValue;
      // This string is an id for the cache
      String idCache="";

      // The whole path info is the key, so requests that differ in any segment are cached
      // separately.
      idCache=ipath;

      // The entry is rebuilt when the key is absent or the cache reports itself inactive;
      // otherwise the stored bytes are written unchanged.
      if (!outputCache.containsKey(idCache) ||
          !outputCache.isCacheActive())
      {

        // Open ZipFile
        ZipFile zipFile = ZIPFile.openZipFile2Read(zipFileLocation.getPath());
        try
        {

          // Load XML file from zip file
          Document xmlDoc = XMLFile.loadXMLFileFromZipFile(zipFile);
 
          // Get table content from document
          Vector vResult = XMLFile.getTableFromXMLFile(xmlDoc, table, condition);
          // If empty vector - leave
          if (vResult.size() == 0)
          {
              // With no matching row the response has a content type but no body, and nothing is
              // cached.
              return;
          }
          // Only the first matching row is used, and its dataAttr column names the entry to read
          // from the same archive.
          Hashtable one = (Hashtable) vResult.elementAt(0);
          // Get filename from returned table
          String fileName = DB.getString (dataAttr, one);

          InputStream in =        
             ZIPFile.readFileFromZipFileStream(fileName, zipFile);

          // read the input stream in chunks
          byte buffer[]= new byte[4096];
          int  pos= 0;

          // prepare output stream to collect data for cache 
          ByteArrayOutputStream arrayOutputStream=  
                  new ByteArrayOutputStream ();
          // fill-up OutputStream (out) and collect for cache
          while ((pos = in.read(buffer)) >= 0)
            {
               out.write (buffer, 0, pos);
               arrayOutputStream.write(buffer, 0, pos);
            }

          // The bytes are stored only after the whole entry has been written, so an exception
          // during the copy leaves no partial cache entry.
          out.flush();

          byte[] outData= arrayOutputStream.toByteArray ();
          outputCache.subPut(idCache,outData);
        } finally
        {
          // The archive is closed on every exit from the try, including the early return for an
          // empty result.
          ZIPFile.closeZipFile(zipFile);
        }

      } // if containsKey
      else
      {  // must be in Cache
          out.write((byte[])outputCache.get(idCache));
      }

   } // doget

  /**
   * Returns the canonical archive file when it lies under the configured folder, or under the
   * current directory when none is set; otherwise it returns null, which doGet answers with 404.
   */
  private static File resolveZipFile(String name) throws IOException
  {
      File base = new File(zipFilePath.length() == 0 ? "." : zipFilePath).getCanonicalFile();
      File file = new File(base, name).getCanonicalFile();
      // With base /data, the name a.zip resolves to /data/a.zip and passes, while ../x.zip becomes
      // /x.zip and yields null; the trailing separator stops /data2/x.zip from matching /data.
      String prefix = base.getPath().endsWith(File.separator)
              ? base.getPath() : base.getPath() + File.separator;
      return file.getPath().startsWith(prefix) ? file : null;
  }

} // class
