/*
 * Handles routes of the now-crashreport protocol: register creates the handler, and open wraps
 * each route in a CrashReporter added as a live task. run2 chooses an action from the name between
 * ':' and '?'. saveAccountId takes the id as param and logNonFatalEx takes the message text.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.Task;

import java.io.IOException;

/**
 * Reports non-fatal exceptions and user identifiers to Crashlytics.
 * Is attached to protocol now-crashreport.
 */
public class CrashReporter implements Task {
  private String route;

  public CrashReporter(String route) {
    this.route = route;
  }

  /**
   * Initializes Crashlytics for the given activity.
   */
  public static void initCrashReporting(Activity activity) {
    io.a.a.a.c.a(activity, new com.crashlytics.android.a_2());
  }
  
  /**
   * Only constructs the factory; nothing here keeps the reference.
   */
  public static void register() {
    new CrashReporterFactory("now-crashreport");
  }

  private static class CrashReporterFactory extends ConnectionManager.ProtocolHandler {
    public CrashReporterFactory(String protocol) {
      super(protocol);
    }

    @Override
    public Task open(String configUrl) {
      return addLiveTask(new CrashReporter(configUrl));
    }
  }
  
  @Override
  public void close2() throws IOException {
  }

  @Override
  public Object run2(Object param) throws Exception {
    // Example: "now-crashreport:saveAccountId?isRegistration=1" gives taskName "saveAccountId" and
    // query "isRegistration=1"; a route without a part after ':' fails at the index below.
    String[] arr = ee.brivono.framework.mobile.StringUtil.splitLimited(route, "?", 2);
    String[] protocolPath = ee.brivono.framework.mobile.StringUtil.splitTokens(arr[0], ":");

    String taskName = protocolPath[1];

    if ("saveAccountId".equals(taskName)) {
      String id = (String) param;
      // True only when a query exists and its isRegistration value is exactly "1".
      boolean isRegistration = arr.length > 1 && "1".equals(ee.brivono.framework.mobile.StringUtil.parseTable(arr[1], "&", "=").get("isRegistration"));
      setUserIdentifier((Activity) ee.brivono.framework.mobile.StringUtil.cacheGet("appClassInstance"), id, isRegistration);
    } else if ("logNonFatalEx".equals(taskName)) {
      String text = (String) param;
      try {
        // The text is wrapped in an Exception, with null becoming "null", and the exception is
        // passed to a_2.a.
        throw new Exception("" + text);
      } catch (Exception ex) {
        com.crashlytics.android.a_2.a(ex);
      }
    } else if ("logOut".equals(taskName)) {
    }

    return null;
  }

  public static void setUserId(Activity activity, String id) {
    setUserIdentifier(activity, id, false);
  }

  /**
   * Failures are printed and not rethrown, so reporting never interrupts the caller.
   */
  public static void setUserIdentifier(Activity activity, String userId, boolean isRegistration) {
    try {
      com.crashlytics.android.a_2.a(userId);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
