package ee.brivono.framework.mobile.menu;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.net.Bounds;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

/**
 * Serializable record. read must keep write's field order and types exactly, because the stream
 * carries no field names.
 */
public class RecordData implements Record {

    private int id;
    private String label;
    private int count;
    private String text;
    private boolean enabled;
    private int order;
    private boolean checked;
    private Bounds payload;
    private int version;

    public RecordData() {
    }

    /**
     * The copy shares model's Bounds payload reference instead of cloning it.
     */
    public RecordData(RecordData model) {
        this(model.getId(), model.getLabel(), model.getCount(),
                model.getText(), model.isEnabled(), model.getOrder(),
                model.isChecked(), model.getPayload(), model.getVersion3());
    }

    public RecordData(int id, String label, int count, String text,
                      boolean enabled, int order, boolean checked,
                      Bounds payload, int version) {
        this.id = id;
        this.label = label;
        this.count = count;
        this.text = text;
        this.enabled = enabled;
        this.order = order;
        this.checked = checked;
        this.payload = payload;
        this.version = version;
    }

    public int getVersion3() {
        return version;
    }

    public Bounds getPayload() {
        return payload;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        out.writeInt(id);
        Serializer.writeString(out, label);
        out.writeInt(count);
        Serializer.writeString(out, text);
        out.writeBoolean(enabled);
        out.writeInt(order);
        out.writeBoolean(checked);
        Serializer.writeExternalizable(out, payload);
        out.writeInt(version);
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        id = in.readInt();
        label = Serializer.readString(in);
        count = in.readInt();
        text = Serializer.readString(in);
        enabled = in.readBoolean();
        order = in.readInt();
        checked = in.readBoolean();
        // The factory gives Serializer a fresh Bounds whenever it needs one.
        payload = (Bounds) Serializer.readExternalizable(in, new RecordFactory() {
            @Override
            public Record create() {
                return new Bounds();
            }
        });
        this.version = in.readInt();
    }

    /**
     * Format version of this layout, separate from the version field.
     */
    @Override
    public int getVersion() {
        return 1;
    }
}
