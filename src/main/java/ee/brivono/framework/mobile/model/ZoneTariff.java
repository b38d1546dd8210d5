/*
 * Holds the tariff of a zone. Rate elements become Rate objects in rates, duration texts are
 * gathered into DurationOptions and turned into options when durationsList closes, and other
 * elements fill flags, ids and texts. The same object is stored as a Record: write and read use
 * one fixed field order, ending with the durations and the rate list, and read builds fresh
 * DurationOptions and Rate instances through factories.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ZoneTariff
  extends ResponseParser
  implements Record
{
  public ObjectList rates;
  public DurationOptions durations;
  public String usableFundsText;
  public double usableFunds;
  public String feeStartText;
  public String feeExtendText;
  public String zoneID;
  public String zoneType;
  public boolean isFreeDisabled;
  public boolean isRestricted;
  public boolean isPlaceStrict;
  public String accessControlMode;
  
  /**
   * Leaves rates and durations null for read to fill; parsing needs the DurationSource
   * constructor, since the callbacks use both fields directly.
   */
  public ZoneTariff()
  {
  }
  
  public ZoneTariff(DurationSource store)
  {
    this.durations = new DurationOptions(store);
    // Both containers come from the same store, the rate list through its createList().
    this.rates = store.createList().newList();
  }

  @Override
  public boolean delegateStart(String name, Attributes attrs)
    throws SAXException
  {
    if (!super.delegateStart(name, attrs))
    {
      return false;
    }
    
    if ("rate".equals(name))
    {
      // Each rate element becomes a Rate built from its attributes alone; no text branch below
      // feeds into a rate.
      Rate rate = new Rate(attrs);
      this.rates.add(rate);
    }
    
    return true;
  }

  @Override
  public boolean delegateEnd(String name)
    throws SAXException
  {
    if ("durationsList".equals(name))
    {
      // Options are built only after every duration text of the list has been added; durations
      // outside such a list are added but not built here.
      this.durations.buildOptions();
    }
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
    
    if ("duration".equals(this.currentElement))
    {
      this.durations.addDuration(text);
      return true;
    }
    
    if ("accessControlMode".equals(this.currentElement))
    {
      this.accessControlMode = text;
      return true;
    }
    
    if ("isPlaceStrict".equals(this.currentElement))
    {
      // Only the text "1" sets these flags; anything else clears them.
      this.isPlaceStrict = "1".equals(text);
      return true;
    }
    
    if ("isRestricted".equals(this.currentElement))
    {
      this.isRestricted = "1".equals(text);
      return true;
    }
    
    if ("isFreeDisabled".equals(this.currentElement))
    {
      this.isFreeDisabled = "1".equals(text);
      return true;
    }
    
    if ("isFixed".equals(this.currentElement))
    {
      // The isFixed text goes to setUnlimited as it is, not turned into a boolean like the flags
      // above.
      this.durations.setUnlimited(text);
      return true;
    }
    
    if ("zoneType".equals(this.currentElement))
    {
      this.zoneType = text;
      return true;
    }
    
    if ("zoneID".equals(this.currentElement))
    {
      this.zoneID = text;
      return true;
    }

    if ("usableFunds".equals(this.currentElement))
    {
      this.usableFunds = StringUtil.parseNumber(text);
      return true;
    }
    
    if ("usableFundsText".equals(this.currentElement))
    {
      this.usableFundsText = text;
      return true;
    }

    if ("feeStartText".equals(this.currentElement))
    {
      this.feeStartText = text;
      return true;
    }
    
    if ("feeExtendText".equals(this.currentElement))
    {
      this.feeExtendText = text;
      return true;
    }
    return true;
  }

  @Override
  public void write(DataWriter out)
    throws IOException
  {
    // This order is the stored layout and must match read exactly; strings go through Serializer,
    // as does the nested durations object.
    Serializer.writeString(out, this.accessControlMode);
    out.writeBoolean(this.isPlaceStrict);
    out.writeBoolean(this.isRestricted);
    out.writeBoolean(this.isFreeDisabled);
    Serializer.writeString(out, this.zoneType);
    Serializer.writeString(out, this.zoneID);
    out.writeDouble(this.usableFunds);
    Serializer.writeString(out, this.usableFundsText);
    Serializer.writeString(out, this.feeStartText);
    Serializer.writeString(out, this.feeExtendText);
    Serializer.writeExternalizable(out, this.durations);
    Serializer.writeObjectList(out, this.rates);
  }

  @Override
  public void read(int version, DataReader in)
    throws IOException
  {
    // Reads the layout of write whatever the version argument is; getVersion reports 1.
    this.accessControlMode = Serializer.readString(in);
    this.isPlaceStrict = in.readBoolean();
    this.isRestricted = in.readBoolean();
    this.isFreeDisabled = in.readBoolean();
    this.zoneType = Serializer.readString(in);
    this.zoneID = Serializer.readString(in);
    this.usableFunds = in.readDouble();
    this.usableFundsText = Serializer.readString(in);
    this.feeStartText = Serializer.readString(in);
    this.feeExtendText = Serializer.readString(in);
    // The factory supplies an empty DurationOptions for Serializer to fill, which replaces any
    // durations this object held.
    this.durations = ((DurationOptions)Serializer.readExternalizable(in, new RecordFactory()
    {
      @Override
      public Record create()
      {
        return new DurationOptions();
      }
    }));
    
    // The rate list is likewise rebuilt, one new Rate per stored entry.
    this.rates = Serializer.readObjectList(in, new RecordFactory()
    {
      @Override
      public Record create()
      {
        return new Rate();
      }
    });
  }

  @Override
  public int getVersion()
  {
    return 1;
  }
}
