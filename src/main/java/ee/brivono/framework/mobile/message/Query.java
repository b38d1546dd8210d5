/*
 * Serializable request record made of a ChannelRecord header, an ItemRecord body and a token
 * string. write emits the header, then the body, then the token, and read consumes them in that
 * same order. Each nested record is rebuilt through a RecordFactory that supplies an empty
 * instance of the concrete type.
 */
package ee.brivono.framework.mobile.message;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.data.ChannelRecord;
import ee.brivono.framework.mobile.data.ItemRecord;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class Query implements Record{
	private ChannelRecord header;
	private ItemRecord body;
	private String token;
	
	/**
	 * This is the only constructor, so an instance already exists before read overwrites all three
	 * fields.
	 */
	public Query(ChannelRecord header, ItemRecord body, String token) {
		this.header = header;
		this.body = body;
		this.token = token;
	}
	
	public ItemRecord getBody() {
		return body;
	}

	public String getToken() {
		return token;
	}

	public ChannelRecord getHeader() {
		return header;		
	}
	
	@Override
	public void write(DataWriter out) throws IOException {
		Serializer.writeExternalizable(out, header);
		Serializer.writeExternalizable(out, body);
		Serializer.writeString(out, token);
	}
	
	@Override
	public void read(int version, DataReader in) throws IOException {
		// Each factory must create the exact type named in the cast that follows it, or the cast
		// fails at runtime.
		header = (ChannelRecord) Serializer.readExternalizable(in,
				new RecordFactory() {
					@Override
					public Record create() {
						return new ChannelRecord();
					}
				});
		
		body = (ItemRecord) Serializer.readExternalizable(in,
				new RecordFactory() {
					@Override
					public Record create() {
						return new ItemRecord();
					}
				});
		// The token is read last, matching its position in write.
		token = Serializer.readString(in);
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
