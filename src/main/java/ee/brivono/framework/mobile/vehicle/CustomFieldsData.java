/*
 * Holds four string fields read from a nested map in storage, and writes them to or reads them
 * from a versioned binary stream. fromDataMap uses findDataMap to follow the outer map's "data"
 * entry to a stored map, then pulls the four keys out of it with getCustomField. Both lookups
 * return null instead of throwing, so a missing entry leaves the matching field null.
 * CustomFieldsRecord embeds this class through its read and write methods, which must keep the
 * same field order.
 */
package ee.brivono.framework.mobile.vehicle;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.upload.ChargeStatus;

import java.io.IOException;

public class CustomFieldsData implements Record {
    public CustomFieldsData() {
    }

    public CustomFieldsData(String carType, String favouriteStations, String customCarModel, String autoCharge) {
        this.carType = carType;
        this.favouriteStations = favouriteStations;
        this.customCarModel = customCarModel;
        this.autoCharge = autoCharge;
    }

    /**
     * Returns null for a null map and also when the lookup throws, for example when the value is
     * not a String; the failure is printed together with the key.
     */
    public static String getCustomField(MapStore dataMap, String key) {
        if (dataMap != null) {
            try {
                return (String) dataMap.get(key);
            } catch(Exception ex) {
                StringUtil.printError("CustomFieldsData.get " + key, ex);
            }
        }

        return null;
    }

    /**
     * The outer map is kept, not the resolved one, so getDataMap returns the map that was passed
     * in. When no nested map is found, all four fields are null.
     */
    public static CustomFieldsData fromDataMap(MapStore dataMap, Storage storage) {
        MapStore dataMapSerialized = findDataMap(dataMap, storage);
        CustomFieldsData result = new CustomFieldsData(
            getCustomField(dataMapSerialized, "CAR_TYPE"), getCustomField(dataMapSerialized, "FAVOURITE_STATIONS"),
                getCustomField(dataMapSerialized, "CUSTOM_CAR_MODEL"), getCustomField(dataMapSerialized, "AUTO_CHARGE"));
        result.dataMap = dataMap;
        return result;
    }

    /**
     * A null dataMap or storage throws inside the try and is caught, so every failure, like a
     * missing "data" key or a key absent from storage, returns null.
     */
    public static MapStore findDataMap(MapStore dataMap, Storage storage) {
        try {
            Object dataObj = dataMap.get("data");
            if (dataObj != null && storage.containsKey(dataObj)) {
                return storage.getMap(dataObj);
            }
        } catch(Exception ex) {
            StringUtil.printError("CustomFieldsData.getDataMap", ex);
        }

        return null;
    }

    private String carType;
    
    public String getCarType() {
        return carType;
    }

    private String favouriteStations;

    public MapStore getDataMap() {
        return dataMap;
    }

    private String customCarModel;

    private String autoCharge;
    
    public ChargeStatus getAutoCharge() {
        return ChargeStatus.fromName(autoCharge);
    }

    /**
     * Kept in memory only; read and write do not include it.
     */
    private MapStore dataMap;
    
    public String getCustomCarModel() {
        return customCarModel;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void read(int versionNumber, DataReader reader) throws IOException {
        // Fields are read in the same order that write emits them; a change to one method needs
        // the matching change in the other.
        carType = Serializer.readString(reader);
        favouriteStations = Serializer.readString(reader);
        customCarModel = Serializer.readString(reader);
        autoCharge = Serializer.readString(reader);
    }

    @Override
    public void write(DataWriter writer) throws IOException {
        Serializer.writeString(writer, carType);
        Serializer.writeString(writer, favouriteStations);
        Serializer.writeString(writer, customCarModel);
        Serializer.writeString(writer, autoCharge);
    }

    /**
     * Appends the value and a ';' terminator, after replacing every ';' in the value with ':' so
     * that it cannot split a field: "a;b" becomes "a:b;", and null becomes just ";".
     */
    public static void appendField(StringBuffer buffer, String str) {
        if (str == null) str = "";
        str = str.replace(';', ':');
        buffer.append(str);
        buffer.append(';');
    }
}
