/*
 * Reads an XML index stored inside a zip archive and queries it like a database table. The first
 * method parses the first .xml entry into a DOM Document, and the second filters elements of one
 * tag name by a single attribute equality, turning each match into a Hashtable of all its
 * attributes. The methods share no state; the Document from the first is meant as the input of the
 * second.
 */
package wisdom.xml.file;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class XMLFile {

 /**
  *  Parses the first entry of zipFile whose name ends in ".xml".
  */
  public static Document loadXMLFileFromZipFile (ZipFile zipFile) throws IOException
  {
      // Entries are scanned in archive order, so with several .xml entries only the first reached
      // is parsed, and entries with other names are skipped.
      for (Enumeration e = zipFile.entries(); e.hasMoreElements(); )
      {
          ZipEntry entry = (ZipEntry) e.nextElement();
          if (entry.getName().endsWith(".xml"))
              try
              {
                  return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(zipFile.getInputStream(entry));
              } catch (Exception ex)
              {
                  // Parser setup and XML errors alike reach the caller as one IOException type.
                  throw new IOException(ex);
              }
      }
      throw new IOException("No XML file in " + zipFile.getName());
  }

 /**
  *  The rows (elements named table) whose column (attribute) NAME is VALUE, for the
  *  condition "NAME=VALUE"; each row a Hashtable of its columns.
  */
  public static Vector getTableFromXMLFile (Document doc, String table, String condition)
  {
      // The condition splits at the first '=', so "a=b=c" gives name a and value "b=c"; a
      // condition without '=' makes indexOf return -1 and substring throws.
      int eq = condition.indexOf('=');
      String name  = condition.substring(0, eq),
             value = condition.substring(eq + 1);
      Vector result = new Vector();
      NodeList rows = doc.getElementsByTagName(table);
      for (int i = 0; i < rows.getLength(); i++)
      {
          Element row = (Element) rows.item(i);
          if (!row.getAttribute(name).equals(value))
              continue;
          // Each matched row gets its own Hashtable holding every attribute, including the one
          // tested by the condition.
          Hashtable columns = new Hashtable();
          NamedNodeMap attrs = row.getAttributes();
          for (int j = 0; j < attrs.getLength(); j++)
              columns.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
          result.addElement(columns);
      }
      return result;
  }

} // class
