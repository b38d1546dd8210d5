/*
 * Serializable record of four Bindings on top of MenuItemBase's fields. build resolves each
 * Binding to its target, or to null when the Binding is missing, and wraps them with getInfo,
 * getItemWidth and getItemHeight in a new MenuItemSize. write and read share one layout: an
 * inherited version number, the inherited fields, then the four Bindings in order.
 */
package ee.brivono.framework.mobile.menu;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class MenuState extends MenuItemBase implements Record {

    private Binding first;
    private Binding second;
    private Binding third;
    private Binding fourth;

    public MenuItemSize build() {
        return new MenuItemSize(
                targetOrNull(first), 
                targetOrNull(second), 
                targetOrNull(third), 
                targetOrNull(fourth), getInfo(), getItemWidth(), getItemHeight());
    }

    private static com.codename1.l.t targetOrNull(Binding binding) {
        if (binding == null) {
            return null;
        }
        return binding.getTarget();
    }

    public Binding getFirst() {
        return first;
    }

    public Binding getSecond() {
        return second;
    }

    public Binding getThird() {
        return third;
    }

    public Binding getFourth() {
        return fourth;
    }


    @Override
    public void write(DataWriter output) throws IOException {
        // The inherited version is written first so that read can hand it to super.read; it comes
        // from super.getVersion(), not from the 1 this class returns.
        output.writeInt(super.getVersion());
        super.write(output);
        Serializer.writeExternalizable(output, first);
        Serializer.writeExternalizable(output, second);
        Serializer.writeExternalizable(output, third);
        Serializer.writeExternalizable(output, fourth);
    }

    @Override
    public void read(int version, DataReader input) throws IOException {
        // The version argument is not used; the number read from the stream here is passed to
        // super.read as its version instead.
        super.read(input.readInt(), input);
        // One factory serves all four reads and creates a fresh Binding each time.
        RecordFactory factory = new RecordFactory() {
            @Override
            public Record create() {
                return new Binding();
            }
        };
        first = (Binding) Serializer.readExternalizable(input, factory);
        second = (Binding) Serializer.readExternalizable(input, factory);
        third = (Binding) Serializer.readExternalizable(input, factory);
        fourth = (Binding) Serializer.readExternalizable(input, factory);
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
