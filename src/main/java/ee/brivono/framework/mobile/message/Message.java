/*
 * Serializable message record that holds a title, a StatusMessage payload, a count, several flags,
 * a tag and a priority. Values arrive through the full constructor or the copy constructor. write
 * and read move them through a DataWriter/DataReader in one fixed order, which differs from the
 * constructor's parameter order because the count and two flags come before the payload. The
 * no-argument constructor yields an empty instance for read to fill.
 */
package ee.brivono.framework.mobile.message;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.net.StatusMessage;

import java.io.IOException;

public class Message implements Record {
	private String title;	
	private StatusMessage payload;
	private int count;	
	private boolean urgent;
	private boolean silent;
	private String tag;
	private int priority;
	private boolean sticky;
	private boolean archived;
	
	/**
	 * Leaves every field at its default so that read can populate the instance during
	 * deserialization.
	 */
	public Message() {
	}
	
	/**
	 * Copies each field through its getter, so the payload and the strings are shared references
	 * with the source message rather than duplicates.
	 */
	public Message(Message fm) {
		this(fm.getTitle(),
				fm.getPayload(),
				fm.getCount(),
				fm.isUrgent(),
				fm.isSilent(),
				fm.getTag(),
				fm.getPriority(),
				fm.isSticky(),
				fm.isArchived());
	}

	public Message(String title,
			StatusMessage payload,
			int count,	
			boolean urgent,
			boolean silent,
			String tag,
			int priority,
			boolean sticky,
			boolean archived) {

		this.title = title;		
		this.payload = payload;
		this.count = count;
		this.urgent = urgent;
		this.silent = silent;
		this.tag = tag;
		this.priority = priority;
		this.sticky = sticky;
		this.archived = archived;
	}
	
	public boolean isArchived() {
		return archived;
	}

	public boolean isSticky() {
		return sticky;
	}

	public String getTitle() {
		return title;
	}
	
	public int getCount() {
		return count;
	}
	
	public boolean isUrgent() {
		return urgent;
	}
	
	public boolean isSilent() {
		return silent;
	}
	
	public StatusMessage getPayload() {
		return payload;
	}

	public String getTag() {
		return tag;
	}
	
	public int getPriority() {
		return priority;
	}

	/**
	 * The stream carries no field names, so this order must match read exactly; moving one line in
	 * only one of the two methods misaligns every later field.
	 */
	@Override
	public void write(DataWriter out) throws IOException {
		Serializer.writeString(out, title);
		out.writeInt(count);
		out.writeBoolean(urgent);
		out.writeBoolean(silent);
		Serializer.writeExternalizable(out, payload);		
		Serializer.writeString(out, tag);
		out.writeInt(priority);
		out.writeBoolean(sticky);
		out.writeBoolean(archived);
	}

	@Override
	public void read(int version, DataReader in) throws IOException {

		this.title = Serializer.readString(in);
		this.count = in.readInt();
		this.urgent = in.readBoolean();
		this.silent = in.readBoolean();
		// The factory gives Serializer an empty StatusMessage to fill, and the cast relies on the
		// factory producing that type.
		this.payload = (StatusMessage) Serializer.readExternalizable(in,
				new RecordFactory() {

					@Override
					public Record create() {
						return new StatusMessage();
					}

				});
		this.tag = Serializer.readString(in);
		this.priority = in.readInt();
		this.sticky = in.readBoolean();
		this.archived = in.readBoolean();
	}

	/**
	 * Reports layout version 1; read never looks at the version argument it is given.
	 */
	@Override
	public int getVersion() {
		return 1;
	}
}
