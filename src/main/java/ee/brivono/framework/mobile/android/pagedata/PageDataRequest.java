package ee.brivono.framework.mobile.android.pagedata;

import ee.brivono.framework.mobile.PageState;
import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.data.ItemRecord;
import ee.brivono.framework.mobile.menu.CommandMenu;
import ee.brivono.framework.mobile.s.tabbar.TabbarMenuRenderer;
import ee.brivono.framework.mobile.serial.DataWriter;

import java.io.IOException;

/**
 * Menu command that, when its option record has kind 2, additionally writes
 * the tab bar menu configuration of the page's navigator (or null if there is
 * no navigator).
 */
public class PageDataRequest extends CommandMenu {

  private PageState session;
  private ItemRecord options;

  public PageDataRequest(PageState state, ItemRecord options)
    throws IOException {
    super(state);
    this.session = state;
    this.options = options;
  }

  @Override
  public void write(DataWriter output) throws IOException {
    super.write(output);
    if (this.options.getKind() == 2) {
      TabbarMenuRenderer menu = (TabbarMenuRenderer) session.getNavigator();
      PageDataMessage message = menu != null ? new PageDataMessage(menu) :
        null;
      
      Serializer.writeExternalizable(output, message);
    }
  }

  @Override
  protected Object createIcon(boolean pos, boolean neg, int invalidArgId) {
    return null;
  }
}
