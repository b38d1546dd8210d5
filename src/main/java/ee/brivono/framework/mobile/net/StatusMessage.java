/*
 * Serializable outcome record with a message, an optional detail and code, and success and
 * retryable flags. Factory methods build instances: of and create give non-retryable results,
 * while failure gives a retryable failure. write and read exchange the five fields in a fixed
 * order at version 1.
 */
package ee.brivono.framework.mobile.net;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class StatusMessage implements Record {

    private String message;
    private String detail;

    private String code;
    private boolean retryable;
    private boolean success;

    public StatusMessage() {
    }

    /**
     * Being private, this leaves the factories and read as the only ways to set state; code is
     * left null here and only read can fill it.
     */
    private StatusMessage( boolean success, boolean retryable, String message, String detail){

        this.success = success;
        this.retryable = retryable;
        this.message = message;
        this.detail = detail;
    }

    public boolean isSuccess() {
        return success;
    }

    public static StatusMessage of( String message) {

        // Same as create with success false, giving a non-retryable failure.
        return create( message, false);
    }

    public static StatusMessage create( String message, boolean success) {

        return new StatusMessage( success, false, message, null);
    }

    public static StatusMessage failure( String message) {

        // The only factory that sets retryable true; detail and code stay null.
        return new StatusMessage( false, true, message, null);
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public boolean isRetryable() {
        return retryable;
    }

    @Override
    public void write( DataWriter out) throws IOException {

        // read must consume the fields in this exact order: message, detail, code, retryable,
        // success.
        Serializer.writeString( out, message);
        Serializer.writeString( out, detail);
        Serializer.writeString( out, code);
        out.writeBoolean( retryable);
        out.writeBoolean( success);
    }

    @Override
    public void read( int version, DataReader in) throws IOException {

        message = Serializer.readString( in);
        detail = Serializer.readString( in);
        code = Serializer.readString( in);
        retryable = in.readBoolean();
        success = in.readBoolean();
    }

    @Override
    public int getVersion() {

        return 1;
    }
}
