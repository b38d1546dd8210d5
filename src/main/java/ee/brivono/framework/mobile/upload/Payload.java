/*
 * Serializable pairing of a CustomFieldsRecord request with a token string, written and read
 * through Serializer at version 1.
 */
package ee.brivono.framework.mobile.upload;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.vehicle.CustomFieldsRecord;

import java.io.IOException;

public class Payload implements Record {

    private CustomFieldsRecord request;
    private String token;

    public Payload() {
    }

    public Payload( CustomFieldsRecord request, String token) {

        this.request = request;
        this.token = token;
    }

    @Override
    public void write( DataWriter out) throws IOException {

        // read expects the record first and then the token, so these two calls must stay in this
        // order.
        Serializer.writeExternalizable( out, request);
        Serializer.writeString( out, token);
    }

    @Override
    public void read( int version, DataReader in) throws IOException {

        // The anonymous RecordFactory supplies readExternalizable with new CustomFieldsRecord
        // instances, and the result is cast back to that type. The version argument is not
        // consulted.
        request = ( CustomFieldsRecord) Serializer.readExternalizable( in, new RecordFactory() {

            @Override
            public Record create() {

                return new CustomFieldsRecord();
            }
        });

        token = Serializer.readString( in);
    }

    @Override
    public int getVersion() {

        return 1;
    }
}
