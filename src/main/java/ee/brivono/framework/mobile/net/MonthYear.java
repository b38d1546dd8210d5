/*
 * Stores a zero-based month (0 is January) and a year. It formats them as a fixed MM/yyyy label, a
 * first-of-month date, a last-of-month date and a dotted date-time string. plusMonths makes new
 * instances, and equality compares month and year only.
 */
package ee.brivono.framework.mobile.net;

import ee.brivono.framework.mobile.StringUtil;

public class MonthYear {

    int month;
    int year;
    String label;

    public MonthYear(int month, int year) {
        this.month = month;
        this.year = year;

        // Computed once here and not refreshed; month 0 and year 2024 give the label 01/2024.
        label = StringUtil.formatTwoDigits(month + 1) + "/" + year;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    @Override
    public String toString() {
        return label;
    }

    public String toIsoDateTime() {
        // Always uses day 01, e.g. month 4 and year 2023 give 01.05.2023T00:00:00.
        return "01." + StringUtil.formatTwoDigits(month + 1) + "." + year + "T00:00:00";
    }

    public String toFirstOfMonth() {
        return StringUtil.formatTwoDigits(month + 1) + "/01/" + year;
    }

    public String toDisplayDate() {
        // Uses the month's last day, e.g. month 1 and year 2024 give 02/29/2024.
        return StringUtil.formatTwoDigits(month + 1) + "/" + StringUtil.formatTwoDigits(daysInMonth()) + "/" + year;
    }

    private int daysInMonth() {
        switch (month) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                return 31;
            // Gregorian leap rule: 1900 is divisible by 4 and by 100 but not by 400, so it gives
            // 28; 2000 gives 29.
            case 1:
                if (year % 4 != 0) {
                    return 28;
                } else if (year % 100 != 0) {
                    return 29;
                } else if (year % 400 != 0) {
                    return 28;
                } else {
                    return 29;
                }
            default:
                return 30;
        }
    }

    public MonthYear plusMonths(int count) {
        int newMonth = this.month;
        int newYear = this.year;
        // Each step wraps month 11 to 0 and bumps the year, e.g. month 10 plus 3 gives month 1 of
        // the next year. A count of 0 or less returns an equal copy.
        for (int i = 0; i < count; i++) {
            ++newMonth;
            if (newMonth > 11) {
                ++newYear;
                newMonth = 0;
            }
        }
        return new MonthYear(newMonth, newYear);
    }

    @Override
    public boolean equals( Object obj) {

        if ( obj == null) {
            return false;
        } else if ( getClass() != obj.getClass()) {
            return false;
        }

        final MonthYear my = ( MonthYear) obj;

        if ( month != my.month) {
            return false;
        } else if ( year != my.year) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        return 7;
    }
}
