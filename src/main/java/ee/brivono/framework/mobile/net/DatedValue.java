/*
 * Pairs a d_2 value with a Date; both are fixed at construction and exposed through getters only.
 */
package ee.brivono.framework.mobile.net;

import com.codename1.l.d_2;

import java.util.Date;

public class DatedValue {

    private d_2 value;
    private Date date;

    public DatedValue( d_2 value, Date date) {
        this.value = value;
        this.date = date;
    }

    public d_2 getValue() {
        return value;
    }

    public Date getDate() {
        return date;
    }
}
