/*
 * Turns a framework component into a date field backed by an Android DatePickerDialog. The
 * constructor gives the base class a handler that, on the activity's UI thread, builds the dialog
 * from selectedDate, uses reflection to try to make today the minimum and to show a calendar
 * instead of spinners, and then shows the dialog. A picked day reaches setDate through n.d().a.
 * setDate stores the day, passes the formatted text to the inherited b and notifies the handler
 * kept by the overriding a. Reflection failures are printed and skipped, so the dialog still opens
 * with whatever options did apply.
 */
package ee.brivono.framework.mobile.android.datepicker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.codename1.l.b.b_2;
import com.codename1.l.d_2;
import com.codename1.l.n;

import ee.brivono.framework.mobile.android.AndroidBarUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerComponent extends d_2 {

    private SimpleDateFormat dateFormat;
    private Date selectedDate;
    private b_2 listener;

    public DatePickerComponent(final Activity activity, String dateFormatType) {
        dateFormat = new SimpleDateFormat(dateFormatType);
        // Starts at the current moment, so the first dialog opens on today until setDate is
        // called.
        selectedDate = new Date();
        // Calls the base class's a directly, bypassing the override below, so this dialog-opening
        // handler and the one stored in listener stay separate.
        super.a(new b_2() {
            @Override
            public void a(com.codename1.l.b.a_2 event) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Calendar c = Calendar.getInstance();
                        c.setTime(selectedDate);
                        DatePickerDialog.OnDateSetListener dateSetListener = 
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                                    // Only year, month and day are replaced, which undoes the
                                    // one-day shift made in restrictMinDateToToday and keeps c's
                                    // time of day.
                                    c.set(year, month, day);
                                    // setDate is wrapped in a Runnable for n.d().a instead of
                                    // running directly in this Android callback.
                                    n.d().a(new Runnable() {
                                        @Override
                                        public void run() {
                                            setDate(c.getTime(), true);
                                        }
                                    });
                                }
                            };
                        DatePickerDialog datePicker = new DatePickerDialog(activity, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                        // Dismissal follows both choosing and cancelling, so the soft keyboard is
                        // hidden either way.
                        datePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                AndroidBarUtils.hideKeyboard(activity);
                            }
                        });
                        // On SDK level 12 and up both blocks run, so the minimum date is applied
                        // before the calendar view is turned on and the spinners off; on level 11
                        // only that view switch happens.
                        int sdkVersion = Build.VERSION.SDK_INT;
                        if (sdkVersion >= 12) {
                            DatePicker picker = getDatePicker(datePicker);
                            if (picker != null) {
                                restrictMinDateToToday(picker, c);
                            }
                        }
                        if (sdkVersion >= 11) {
                            DatePicker picker = getDatePicker(datePicker);
                            if (picker != null) {
                                setCalendarViewShown(picker, true);
                                setSpinnersShown(picker, false);
                            }
                        }
                        // Touching outside does not close the dialog, but the back key still
                        // cancels it.
                        datePicker.setCanceledOnTouchOutside(false);
                        datePicker.setCancelable(true);
                        datePicker.show();
                    }
                });
            }
        });
    }

    private static void setSpinnersShown(DatePicker picker, boolean shown) {
        try {
            Method method = picker.getClass().getMethod("setSpinnersShown", boolean.class);
            method.invoke(picker, shown);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setCalendarViewShown(DatePicker picker, boolean calendarViewShown) {
        try {
            Method method = picker.getClass().getMethod("setCalendarViewShown", boolean.class);
            method.invoke(picker, calendarViewShown);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the dialog's DatePicker by reflection; any failure is printed and gives null, which
     * both callers check before use.
     */
    private static DatePicker getDatePicker(DatePickerDialog dialog) {
        try {
            Method method = dialog.getClass().getMethod("getDatePicker");
            return (DatePicker) method.invoke(dialog);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the picker's minimum to the start of today and, if c is earlier, moves c up to that
     * midnight. The calendar view is then set to the next day and back to the chosen day, which
     * leaves c one day ahead until onDateSet overwrites it. Nothing happens when no CalendarView
     * is found.
     */
    private static void restrictMinDateToToday(DatePicker picker, Calendar c) {
        CalendarView calendarView = getCalendarView(picker);
        if (calendarView != null) {
            Date today = getStartOfToday();
            setMinDate(picker, today.getTime());
            long cDateTime = c.getTimeInMillis();
            if (cDateTime < today.getTime()) {
                cDateTime = today.getTime();
                c.setTimeInMillis(cDateTime);
            }
            c.add(Calendar.DAY_OF_YEAR, 1);
            setCalendarDate(calendarView, c.getTimeInMillis(), false, true);
            setCalendarDate(calendarView, cDateTime, false, true);
        }
    }

    private static void setMinDate(DatePicker picker, long minDate) {
        try {
            Method method = picker.getClass().getMethod("setMinDate", long.class);
            method.invoke(picker, minDate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setCalendarDate(CalendarView picker, long dateValue, boolean animate, boolean center) {
        try {
            Method method = picker.getClass().getMethod("setDate", long.class, boolean.class, boolean.class);
            method.invoke(picker, dateValue, animate, center);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static CalendarView getCalendarView(DatePicker picker) {
        CalendarView calendarView = null;
        try {
            Method method = picker.getClass().getMethod("getCalendarView");
            calendarView = (CalendarView) method.invoke(picker);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return calendarView;
    }

    /**
     * Returns midnight at the start of the current day in the default time zone, the lowest
     * instant the picker allows.
     */
    private static Date getStartOfToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date originalTodayDate = today.getTime();
        return originalTodayDate;
    }

    /**
     * Keeps one handler, replacing any earlier one; setDate is what calls it.
     */
    @Override
    public void a(b_2 joinedListener) {
        this.listener = joinedListener;
    }

    /**
     * With fireEvent false the date and text change without notifying anyone; the event handed to
     * the handler is built from null.
     */
    public void setDate(Date selectedDate, boolean fireEvent) {
        this.selectedDate = selectedDate;
        this.b(dateFormat.format(selectedDate));
        if (fireEvent && listener != null) {
            listener.a(new com.codename1.l.b.a_2(null));
        }
    }

    public Date getDate() {
        return selectedDate;
    }
}
