/*
 * Drives the getdataXML servlet with mocked config, request and response, and tests ServletCache
 * expiry on its own. Each test writes real zip archives into a temporary folder, then calls get,
 * which builds a fresh servlet per request, sets its zipFilePath init parameter and captures
 * everything the servlet writes into body.
 */
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kti.xml.servlet.cache.ServletCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class getdataXMLTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  HttpServletResponse res = mock(HttpServletResponse.class);
  ByteArrayOutputStream body = new ByteArrayOutputStream();

  static final String INDEX = "<db><images name='logo' file='logo.gif'/>"
                            + "<images name='photo' file='photo.jpg'/></db>";

  /**
   * Arguments alternate entry name and entry content, so an odd count throws
   * ArrayIndexOutOfBoundsException; content bytes use the platform charset.
   */
  File zip(String name, String... entries) throws Exception
  {
      File file = new File(tmp.getRoot(), name);
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
      for (int i = 0; i < entries.length; i += 2)
      {
          out.putNextEntry(new ZipEntry(entries[i]));
          out.write(entries[i + 1].getBytes());
      }
      out.close();
      return file;
  }

  /**
   * res is one mock per test, so verify sees the calls of every get made in that test, while body
   * is reset before each request so the returned text is only this response.
   */
  String get(String path, String zipFilePath) throws Exception
  {
      ServletConfig config = mock(ServletConfig.class);
      when(config.getInitParameter("zipFilePath")).thenReturn(zipFilePath);
      getdataXML servlet = new getdataXML();
      servlet.init(config);
      HttpServletRequest req = mock(HttpServletRequest.class);
      when(req.getPathInfo()).thenReturn(path);
      // Only write(int) is overridden; the inherited bulk writes of OutputStream fall back to it,
      // so all output lands in body.
      when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
          public void write(int b) { body.write(b); }
          public boolean isReady() { return true; }
          public void setWriteListener(WriteListener l) { }
      });
      body.reset();
      servlet.doGet(req, res);
      return body.toString();
  }

  String get(String path) throws Exception
  {
      return get(path, tmp.getRoot().getPath());
  }

  @Test public void aboutPage() throws Exception
  {
      // A null path and a null zip path both lead to the about page.
      assertTrue(get(null, null).contains("600 seconds"));
      verify(res).setContentType("text/html");
  }

  @Test public void fetchesEntryOfMatchingRow() throws Exception
  {
      // the first .xml entry among others is read, and the row whose name is photo
      zip("pics.zip", "photo.jpg", "JPEG", "index.xml", INDEX, "other.xml", "<db/>");
      assertEquals("JPEG", get("/images/file/name/photo/image/jpeg/pics.zip"));
      verify(res).setContentType("image/jpeg");
  }

  @Test public void repeatIsAnsweredFromCache() throws Exception
  {
      File file = zip("cached.zip", "index.xml", INDEX, "logo.gif", "GIF");
      assertEquals("GIF", get("/images/file/name/logo/image/gif/cached.zip"));
      // With the archive deleted, the identical second response must come from the cache.
      file.delete();
      assertEquals("GIF", get("/images/file/name/logo/image/gif/cached.zip"));
  }

  @Test public void errorPaths() throws Exception
  {
      zip("pics.zip", "index.xml", INDEX);
      // A condition matching no row gives an empty body rather than an error.
      assertEquals("", get("/images/file/name/nothing/image/gif/pics.zip"));
      get("/images/file/name/photo/image/jpeg/%2e%2e%2fpics.zip");
      verify(res).sendError(HttpServletResponse.SC_NOT_FOUND);
      try
      {
          get("/images/file/name/logo/image/gif/pics.zip");
          // logo.gif is listed in the index but absent from this archive, so the missing entry
          // surfaces as FileNotFoundException.
          fail();
      } catch (java.io.FileNotFoundException expected) { }
      // the zip is closed after a failure too
      for (File fd : new File("/proc/self/fd").listFiles())
          assertFalse(fd.getCanonicalPath().endsWith("pics.zip"));
      try
      {
          get("/images/file/name/photo/image/jpeg");
          fail();
      } catch (java.util.NoSuchElementException expected) { }
  }

  @Test public void withoutZipPathOnlyAboutIsServed() throws Exception
  {
      // Without a zip path, a data request gets this message instead of content.
      assertTrue(get("/images/file/name/photo/image/jpeg/pics.zip", null)
                   .startsWith("Zip file path not specified."));
  }

  @Test public void cacheEntryExpires() throws Exception
  {
      ServletCache cache = new ServletCache(200L);
      cache.subPut("k", "v");
      assertTrue(cache.containsKey("k"));
      assertEquals("v", cache.get("k"));
      // Sleeping 300 ms exceeds the 200 ms maxTime, so containsKey drops the entry and returns
      // false.
      Thread.sleep(300L);
      assertFalse(cache.containsKey("k"));
  }
}
