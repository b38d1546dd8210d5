package ee.brivono.framework.mobile.android.pagedata;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.s.tabbar.MenuConfig;
import ee.brivono.framework.mobile.s.tabbar.TabbarMenuRenderer;

import java.io.IOException;

/**
 * Serializable record carrying the menu configuration of a tab bar menu
 * renderer.
 */
public class PageDataMessage implements Record {

  private MenuConfig pageData;

  /**
   * Constructor used before reading the record.
   */
  public PageDataMessage() {
  }

  /**
   * Constructor for writing the configuration of the given renderer.
   */
  public PageDataMessage(TabbarMenuRenderer navigator) {
    this.pageData = navigator.getConfig();
  }

  public MenuConfig getPageData() {
    return this.pageData;
  }

  @Override
  public void write(DataWriter output) throws IOException {
    Serializer.writeExternalizable(output, this.pageData);
  }
  
  @Override
  public void read(int version, DataReader input) throws IOException {
    this.pageData = (MenuConfig) Serializer.readExternalizable(input,
      new RecordFactory() {
      @Override
      public Record create() {
        return new MenuConfig();
      }
    });    
  }
  
  @Override
  public int getVersion() {
    return 1;
  }
}
