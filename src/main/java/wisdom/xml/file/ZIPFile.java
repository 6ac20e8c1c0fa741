package wisdom.xml.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZIPFile {

  public static ZipFile openZipFile2Read (String path) throws IOException
  {
      return new ZipFile(path);
  }

 /**
  *  A stream on the entry name of zipFile; a missing entry is a FileNotFoundException.
  */
  public static InputStream readFileFromZipFileStream (String name, ZipFile zipFile)
    throws IOException
  {
      ZipEntry entry = zipFile.getEntry(name);
      if (entry == null)
          throw new FileNotFoundException(name);
      return zipFile.getInputStream(entry);
  }

  public static void closeZipFile (ZipFile zipFile) throws IOException
  {
      zipFile.close();
  }

} // class
