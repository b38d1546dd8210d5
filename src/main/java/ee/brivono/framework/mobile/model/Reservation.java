/*
 * Holds one reservable object, built from given values or from the attributes of an XML element,
 * and then filled by SAX callbacks. Each property child element is parsed by a PropertyParser, and
 * its name and value go into the zones map when the element ends. Text of name elements is
 * appended to name, and a coordinates element keeps its centre attribute.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Reservation
  extends ResponseParser
{
  public String code;
  public String partnerID;
  public String ref;
  public String name;
  public String coordinates;
  public MapStore zones;
  public int status;
  private PropertyParser property;

  public Reservation(Storage storage, String code, String partnerID, int status)
  {
    this(storage, code, partnerID, status, null);
  }

  public Reservation(Storage storage, String code, String partnerID, int status, String ref)
  {
    // storage must be non-null, since the zones map comes from it.
    this.zones = storage.newMap();
    this.partnerID = partnerID;
    this.code = code;
    this.ref = ref;
    this.status = status;
    // A blank or whitespace-only code becomes null, so later checks only need to test for null.
    if ((this.code != null) && (this.code.trim().length() == 0))
    {
      this.code = null;
    }
  }

  /**
   * An asset picked on the map, with its shown name; its status is the default (0).
   */
  public Reservation(Storage storage, String code, String partnerID, String name)
  {
    this(storage, code, partnerID, 0);
    this.name = name;
  }

  public Reservation(Storage storage, Attributes attrs)
  {
    this(storage, attrs.getValue("code"), attrs.getValue("partnerID"), handleText(attrs.getValue("status")), attrs.getValue("ref"));
  }

  private static int handleText(String status)
  {
    // Maps booked to 1 and disabled to -1; default, any other text and a missing attribute all
    // give 0.
    if ("booked".equals(status))
    {
      return 1;
    }
    if ("disabled".equals(status))
    {
      return -1;
    }
    if ("default".equals(status))
    {
      return 0;
    }
    return 0;
  }

  @Override
  public boolean delegateStart(String name, Attributes attrs)
    throws SAXException
  {
    if (!super.delegateStart(name, attrs))
    {
      return false;
    }
    else if ("property".equals(name))
    {
      this.property = new PropertyParser();
      this.property.name = attrs.getValue("name");
      // The returned value is not used, so the method still returns true.
      setChildParser(this.property);
    }
    else if ("coordinates".equals(name))
    {
      String centre = attrs.getValue("centre");
      if (centre != null)
      {
        this.coordinates = centre;
      }

    }

    return true;
  }

  @Override
  public boolean delegateEnd(String name)
    throws SAXException
  {
    if (("property".equals(name)) && (this.property != null))
    {
      // A property missing either its name or its value is dropped; the field is then cleared so
      // that the next property starts anew.
      if ((this.property.name != null) && (this.property.value != null))
      {
        this.zones.put(this.property.name, this.property.value);
      }

      this.property = null;
    }
    // The pair is stored before the superclass sees the end of the element.
    return super.delegateEnd(name);
  }

  @Override
  public boolean delegateText(String name, String text)
    throws SAXException
  {
    if (!super.delegateText(name, text))
    {
      return false;
    }

    else if ("name".equals(name))
    {
      this.name = append2(this.name, text);
    }
    return true;
  }
}
