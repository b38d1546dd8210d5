/*
 * Turns a Date, or an Integer count of seconds, into a millisecond timestamp, the device's current
 * UTC offset, or date and time text, chosen by a URL such as
 * "datetimeFormat:time?dateFormat=...&timeFormat=...". With a query, the URL-encoded patterns,
 * time zone and AM/PM labels come from it; without one, the device's locale formats are used. The
 * factory returns a new formatter for each URL.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class DateTimeFormatter implements Task {
  private String pattern;

  public DateTimeFormatter(String pattern) {
    this.pattern = pattern;
  }

  @Override
  public void close2() throws IOException {
  }

  public static void register() {
    new DateTimeFormatterFactory("datetimeFormat");
  }

  @Override
  public Object run2(Object param) throws Exception {
    Date date = null;
    if (param instanceof Date) {
      date = (Date) param;
    } else {
      // Any param that is not a Date must be an Integer of seconds; it is widened to long before
      // multiplying so large values cannot overflow, e.g. 90 becomes 90000 ms.
      Integer seconds = (Integer) param;
      date = new Date(((long) seconds.intValue()) * 1000L);
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(date.getTime());
    date = calendar.getTime();

    String protocol[] = StringUtil.splitTokens(pattern, ":");
    String format = "datetime";
    // Only a route that splits into exactly two ':' parts sets the format, so query values must
    // keep colons encoded; "time?x" gives "time", otherwise "datetime" stays.
    if (protocol.length == 2) {
      format = protocol[1];
      int end = format.indexOf('?');
      if (end > 0) {
        format = format.substring(0, end);
      }
    }

    String timezoneID = null;

    if ("timestamp".equals(format) || "offset".equals(format)) {
      if ("timestamp".equals(format)) {
        return new Long(date.getTime());
      } else if ("offset".equals(format)) {
        // The offset is in milliseconds for the device's default zone at the current moment, not
        // at the given date.
        return new Integer(calendar.getTimeZone().getOffset(new java.util.Date().getTime()));
      }
    }

    String[] arr = StringUtil.splitLimited(pattern, "?", 2);
    if (arr.length > 1) {
      Hashtable params = StringUtil.parseTable(arr[1], "&", "=");
      timezoneID = (String) params.get("timezoneID");

      TimeZone timezone = null;
      if (timezoneID != null) {
        timezone = TimeZone.getTimeZone(URLDecoder.decode(timezoneID));
      }

      // dateFormat and timeFormat must both be present even when only one is output, since
      // decoding a null value throws.
      SimpleDateFormat dateFormat = new SimpleDateFormat(URLDecoder.decode((String) params.get("dateFormat")));
      if (timezone != null) {
        dateFormat.setTimeZone(timezone);
      }
      String timeFormatStr = URLDecoder.decode((String) params.get("timeFormat"));
      SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatStr);
      if (timezone != null) {
        timeFormat.setTimeZone(timezone);
      }

      StringBuilder sb = new StringBuilder(timeFormat.format(date));
      // Only a pattern with a lowercase h gets a label; HOUR_OF_DAY 12 to 23 picks pmFormat and 0
      // to 11 amFormat, read in the same zone as the formatters.
      if (timeFormatStr.indexOf("h") >= 0) {
        Calendar zoned = Calendar.getInstance(timezone != null ? timezone : TimeZone.getDefault());
        zoned.setTime(date);
        String amPmIndicator = URLDecoder.decode((String) params.get(zoned.get(Calendar.HOUR_OF_DAY) > 11 ? "pmFormat" : "amFormat"));
        sb.append(" " + amPmIndicator);
      }

      if ("date".equals(format)) {
        return dateFormat.format(date);
      } else if ("time".equals(format)) {
        return sb.toString();
      } else {
        return dateFormat.format(date) + " " + sb.toString();
      }
    } else {
      Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
      java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
      java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);

      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      int year = cal.get(Calendar.YEAR);
      // The four-digit year in the locale's date text is replaced by year % 100 before the time is
      // appended.
      return dateFormat.format(date).replace("" + year, "" + (year % 100)) + " " + timeFormat.format(date);
    }
  }

  private static class DateTimeFormatterFactory extends ee.brivono.framework.mobile.ConnectionManager.ProtocolHandler {
    public DateTimeFormatterFactory(String protocol) {
      super(protocol);
    }

    @Override
    public ee.brivono.framework.mobile.Task open(String configUrl) {
      return new DateTimeFormatter(configUrl);
    }
  }

}
