/*
 * Holds a p value and serializes it as a single string produced by ConverterRegistry.convert.
 * Reading does not restore the value: it keeps the string as token and clears value. After a round
 * trip, getValue returns null and getToken returns the converted text.
 */
package ee.brivono.framework.mobile.data;

import com.codename1.l.p;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.menu.ConverterRegistry;

import java.io.IOException;

public class TokenHolder implements Record {

    private p value;
    private String token;

    public TokenHolder() {
    }

    public TokenHolder(p value) {
        this.value = value;
    }

    /**
     * Null-safe: a null holder yields null.
     */
    public static Object unwrap(TokenHolder holder) {
        return holder != null ? holder.getValue() : null;
    }

    public Object getValue() {
        return value;
    }

    public String getToken() {
        return token;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        Serializer.writeString(out, ConverterRegistry.convert(value));
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        token = Serializer.readString(in);
        value = null;
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
