/*
 * Carries out named native operations for the shared app code: the factory registered under
 * "now-util" creates a new handler for each opened request, and run2 splits that request into a
 * method name and query parameters, then runs the matching branch on the input object. Branches
 * cover storing and loading data through SharedPreferences or private files, sorting a Vector in
 * place, parsing JSON responses into lazy item views, date arithmetic on millisecond stamps, a
 * background upload and SMS listener setup. Several branches fetch the Activity cached under
 * "appClassInstance", so it must be cached before they run. A method name with no matching branch,
 * and every branch that only mutates or starts work, returns null.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.a.a_2;
import com.google.android.gms.c.b_2;
import com.google.android.gms.c.c;
import com.google.android.gms.c.e;

import ee.brivono.framework.mobile.KeyedComparator;
import ee.brivono.framework.mobile.Marker2;
import ee.brivono.framework.mobile.ConnectionManager.ProtocolHandler;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StreamConnection;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Tag;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.collections.HashMapStore;
import ee.brivono.framework.mobile.android.collections.JsonDataMap;
import ee.brivono.framework.mobile.android.serialization.ObjectStreamReader;
import ee.brivono.framework.mobile.android.serialization.ObjectStreamWriter;
import ee.brivono.framework.mobile.android.serialization.PreferenceSerializer;
import ee.brivono.framework.mobile.android.network.MultipartUploader;
import ee.brivono.framework.mobile.items.FixedItemList;
import ee.brivono.framework.mobile.items.ItemList;
import ee.brivono.framework.mobile.items.ItemSet;
import ee.brivono.framework.mobile.items.ItemValue;
import ee.brivono.framework.mobile.ui2.ResponseUtils;
import ee.brivono.framework.mobile.model.Counter;
import ee.brivono.framework.mobile.model.Placemark;
import ee.brivono.framework.mobile.vehicle.CustomFieldsRecord;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.net.FileRequest;
import ee.brivono.framework.mobile.net.ListResult;
import ee.brivono.framework.mobile.net.TextListener;
import ee.brivono.framework.mobile.collections.MapStore;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NativeCallHandler implements Task {

    /**
     * The full request string as given to open; run2 parses it again on every call.
     */
    private String request;

    /**
     * Reads the body of a finished request as one JSON object; a status other than 200 aborts with
     * an IOException whose message is the text from readResponse, so an error body is never parsed
     * as data.
     */
    private JSONObject parseResponse(StreamConnection connection) throws UnsupportedEncodingException, IOException, JSONException {
        if (connection.getResponseCode() != 200) {
            throw new IOException(connection.readResponse());
        }
        InputStream is = connection.openInputStream();
        return parseStream(is);
    }

    /**
     * Always decodes the stream as UTF-8, whatever encoding the server declares; the whole stream
     * is read into memory before parsing starts.
     */
    public static JSONObject parseStream(InputStream is) throws UnsupportedEncodingException, IOException, JSONException {

        return parseReader(new InputStreamReader(is, "utf-8"));
    }

    /**
     * The top-level JSON value must be an object: an array or bare value passes the tokener but
     * then fails the cast with ClassCastException.
     */
    private static JSONObject parseReader(InputStreamReader reader) throws IOException, JSONException {
        String json = readAll(reader);
        JSONTokener tokener = new JSONTokener(json);
        Object parsed = tokener.nextValue();
        JSONObject res = (JSONObject) parsed;
        return res;
    }

    /**
     * Returns null when the key is absent, which the list views below report as size 0; a present
     * value that is not an array fails the cast.
     */
    private JSONArray getArray(JSONObject json, String key) throws JSONException {
        if (!json.has(key)) {
            return null;
        }
        return (JSONArray) json.get(key);
    }

    /**
     * Wraps one JSON object as an ItemValue: convert reads fields straight from the object, while
     * the value slot lives in the shared values map under this index, so a stored value outlives
     * the wrapper and is seen by a later wrapper for the same index.
     */
    private static ItemValue createRecord(final JSONObject object, final int index, final Map<Integer, Object> values) {
        return (ItemValue) new ItemValue() {
            @Override
            public String convert(String key) {
                // Any JSONException, such as a missing key, yields null instead of propagating.
                try {
                    return object.getString(key);
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            public Object getValue() {
                // With no shared map the slot always reads as null and writes are dropped.
                if (values == null) {
                    return null;
                }
                return values.get(index);
            }

            @Override
            public void setValue(Object value) {
                if (values != null) {
                    values.put(index, value);
                }
            }

        };
    }

    /**
     * Builds a fresh wrapper on every call; only JSONException, such as an index outside the
     * array, is caught, while an element that is not an object still fails the cast.
     */
    private static ItemValue getRecord(JSONArray json, int index, Map<Integer, Object> values) {
        try {
            return createRecord((JSONObject) json.get(index), index, values);
        } catch (JSONException e) {
            // Fallback record whose reads give null and whose writes are ignored, so callers can
            // iterate past a bad index without a null record.
            return new ItemValue() {
                @Override
                public String convert(String key) {
                    return null;
                }

                @Override
                public Object getValue() {
                    return null;
                }

                @Override
                public void setValue(Object value) {
                }
            };
        }
    }

    /**
     * Only the constructor runs here; the factory instance is not kept by this class.
     */
    public static void register() {
        new HandlerFactory("now-util");
    }

    /**
     * Stores the request text only; nothing is parsed until run2.
     */
    public NativeCallHandler(String req) {
        request = req;
    }

    /**
     * The handler holds only the request string, so there is nothing to release.
     */
    @Override
    public void close2() throws IOException {
    }

    /**
     * Protocol handler that turns each opened request into a NativeCallHandler; it adds no state
     * of its own.
     */
    private static class HandlerFactory extends ProtocolHandler {

        public HandlerFactory(String request) {
            super(request);
        }

        @Override
        public Task open(String request) {
            // A new handler is made per open, so handlers never share a request; what addLiveTask
            // returns is what the caller gets.
            return addLiveTask(new NativeCallHandler(request));
        }
    }

    @Override
    public Object run2(Object input) throws Exception {
        // For a request such as "now-util:sort?type=String", the part before "?" gives the method
        // "sort" as its second ":"-separated token, and reqTokens[1] holds "type=String" for the
        // parameter tables built in the branches below.
        String[] reqTokens = StringUtil.splitLimited(request, "?", 2);
        String method = StringUtil.splitTokens(reqTokens[0], ":")[1];
        if ("getStoredSessions".equals(method)) {
            // The Activity must already be cached under "appClassInstance"; mode 0 below is
            // MODE_PRIVATE, so the preferences file is private to the app.
            Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
            final Record type = (Record) input;
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            // The store name is URL-decoded before use, so "a%20b" names the file "a b".
            String fileName = URLDecoder.decode(param.get("store"), "utf-8");
            SharedPreferences preferences = activity.getSharedPreferences(fileName, 0);
            // The input Record is passed on as the type for loadMap, which does the reading.
            return PreferenceSerializer.loadMap(preferences, type);
        } else if ("getStoredMapData".equals(method)) {
            Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
            final Marker2 type = (Marker2) input;
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            String fileName = URLDecoder.decode(param.get("store"), "utf-8");
            Map<String, Object> res = new Hashtable<String, Object>();
            
            // Reads the private app file that storeMapData writes; if it does not exist,
            // openFileInput throws FileNotFoundException.
            ObjectInputStream objectInputStream = new ObjectInputStream(activity.openFileInput(fileName));
            try {
                // The read order must match storeMapData: the long stamp first, then the int
                // list size, then the serialized list.
                res.put("stamp", new Long(objectInputStream.readLong()));
                // The stored count is read only to move past it; readObjectList reads the list
                // itself.
                objectInputStream.readInt();
                // The provider from AndroidHelper is installed before the list is read, so the
                // read below uses it.
                Serializer.setProvider(AndroidHelper.getSerializerFactory());
                // Every element is created as a Placemark, matching the list type storeMapData
                // writes.
                List res1 = (List) Serializer.readObjectList(new ObjectStreamReader(objectInputStream), new RecordFactory(){
                    @Override
                    public Record create() {
                        return new Placemark();
                    }
                }).peek();
                res.put("list", res1);
            } finally {
                // Closed in finally so a failed read does not leave the file handle open.
                objectInputStream.close();
            }
            return res;
        } else if ("getStoredVector".equals(method)) {
            final Record type = (Record) input;
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            String fileName = URLDecoder.decode(param.get("store"), "utf-8");
            SharedPreferences preferences = ((Activity) StringUtil.cacheGet("appClassInstance")).getSharedPreferences(fileName, 0);
            // Same store lookup as getStoredSessions, but the data is loaded as a Vector.
            return PreferenceSerializer.loadVector(preferences, type);
        } else if ("storeVector".equals(method)) {
            final Vector vector = (Vector) input;
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            String fileName = URLDecoder.decode(param.get("store"), "utf-8");
            // Only the decoded file name is passed; unlike storeMapData no Activity is fetched
            // here.
            PreferenceSerializer.saveVector(fileName, vector);
        } else if ("storeMapData".equals(method)) {
            // Input must be a Hashtable holding "stamp" as a Long and "list" as a list of
            // Placemark.
            Map<String, Object> res = (Hashtable<String, Object>) input;
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            String fileName = URLDecoder.decode(param.get("store"), "utf-8");
            // Mode 0 is MODE_PRIVATE, which replaces any earlier file of the same name.
            FileOutputStream fileOutputStream = ((Activity) StringUtil.cacheGet("appClassInstance")).openFileOutput(fileName, 0);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            try {
                // A missing stamp unboxes null and throws NullPointerException before the stamp or
                // list is written.
                objectOutputStream.writeLong((Long) res.get("stamp"));
                List<Placemark> placemarks = (List<Placemark>) res.get("list");
                // The count is written so the stream layout matches the reader, which skips it at
                // this position.
                objectOutputStream.writeInt(placemarks.size());
                Serializer.writeObjectList(new ObjectStreamWriter(objectOutputStream), new ee.brivono.framework.mobile.android.collections.ItemList(placemarks));
            } finally {
                // Closing the object stream also closes the file stream beneath it.
                objectOutputStream.close();
            }
        } else if ("storeSessions".equals(method)) {
            final Hashtable vector = (Hashtable) input;
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            String fileName = URLDecoder.decode(param.get("store"), "utf-8");
            // Saved through PreferenceSerializer under the decoded store name, the counterpart of
            // getStoredSessions.
            PreferenceSerializer.saveMap(fileName, vector);
        } else if ("sort".equals(method)) {
            // The input Vector is sorted in place and the branch returns null, so callers read the
            // result from their own list.
            Vector list = (Vector) input;
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            // The type parameter picks the comparator; an absent or unknown type falls through to
            // the toString order.
            String type = (String) param.get("type");
            Comparator c;
            if ("String".equals(type)) {
                c = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ((String) o1).compareTo((String) o2);
                    }
                };
            } else if ("Integer".equals(type)) {
                c = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ((Integer) o1).compareTo((Integer) o2);
                    }
                };
            } else if ("valetTicket".equals(type)) {
                c = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Counter a = (Counter) o1;
                        Counter b = (Counter) o2;
                        // Orders counters by ascending count.
                        return a.getCount() - b.getCount();
                    }
                };
            } else if ("stringOption".equals(type)) {
                c = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        SerialPair a = (SerialPair) o1;
                        SerialPair b = (SerialPair) o2;
                        // Orders pairs by their first element only; pairs with equal firsts keep
                        // their relative order because Collections.sort is stable.
                        return a.getFirst().compareTo(b.getFirst());
                    }
                };
            } else if ("nowComparator".equals(type)) {
                // One Tag object is created per sort and passed to every comparison in it.
                final Tag context = new Tag() {
                };
                c = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        KeyedComparator k1 = (KeyedComparator) o1;
                        KeyedComparator k2 = (KeyedComparator) o2;
                        return k1.compare(k2, context);
                    }
                };
            } else {
                // Compares string forms, so numbers sort as text: 10 comes before 9 because "1" is
                // less than "9".
                c = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return o1.toString().compareTo(o2.toString());
                    }
                };
            }
            Collections.sort(list, c);

        } else if ("getNoSyncProvider".equals(method)) {
            // Returns the same serializer factory that getStoredMapData installs.
            return AndroidHelper.getSerializerFactory();
        } else if ("getNewNOWArrayList".equals(method)) {
            // A new empty list on each call.
            return new ee.brivono.framework.mobile.android.collections.ItemList();
        } else if ("parseJSON".equals(method)) {
            // Input must be a finished StreamConnection; a non-200 response throws before any
            // parsing.
            JSONObject json = parseResponse((StreamConnection) input);
            // Without a "data" key the result is an empty set whose get returns null.
            if (!json.has("data")) {
                return new ItemSet() {

                    @Override
                    public int size() {
                        return 0;
                    }

                    @Override
                    public ItemValue get(int index) {
                        return null;
                    }

                };
            }
            // A present "data" value must be an array or the cast fails.
            final JSONArray array = (JSONArray) json.get("data");
            // One slot map per parsed response, shared by every record taken from this set.
            final Map<Integer, Object> values = new HashMap<>();
            return new ItemSet() {

                @Override
                public int size() {
                    return array != null ? array.length() : 0;
                }

                @Override
                public ItemValue get(int index) {
                    // Each get builds a new wrapper, but a value set through one wrapper is read
                    // back through the next wrapper for the same index.
                    return getRecord(array, index, values);
                }

            };
        } else if ("parseJSONFromInputStreamReader".equals(method)) {
            // Wraps the parsed object in JsonDataMap; there is no status check here, unlike
            // parseResponse.
            JSONObject json = parseReader((InputStreamReader) input);
            final JsonDataMap map = new JsonDataMap(json);
            return map;
        } else if ("parseJSONFromInputStreamReaderReturnNativeType".equals(method)) {
            // Parsing is delegated to ResponseUtils, which decides the returned types.
            return ResponseUtils.parseJsonReader((InputStreamReader) input);
        } else if ("parseJSONFromInputStreamReturnNativeType".equals(method)) {
            return ResponseUtils.parseJson((InputStream) input);
        } else if ("parseZoneGeodata".equals(method)) {
            // The body must hold response.objectsList; getJSONObject and getJSONArray throw
            // JSONException if either is missing or of the wrong type.
            JSONObject json = parseStream((InputStream) input);
            JSONObject res = json.getJSONObject("response");
            final JSONArray array = res.getJSONArray("objectsList");
            final Map<Integer, Object> values = new HashMap<>();
            return new ItemSet() {

                @Override
                public int size() {
                    return array != null ? array.length() : 0;
                }

                @Override
                public ItemValue get(int index) {
                    return NativeCallHandler.getRecord(array, index, values);
                }

            };
        } else if ("parseJSONProperties".equals(method)) {
            // Read-only view over a flat JSON object where only get works; every other member
            // throws UnsupportedOperationException.
            final JSONObject properties = parseStream((InputStream) input);
            return new MapStore() {

                @Override
                public Enumeration keys() {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public Object get(Object key) {
                    try {
                        String fieldName = (String) key;
                        if (properties.has(fieldName)) {
                            // Values are returned as strings, so a number 5 comes back as "5".
                            return properties.getString(fieldName);
                        }
                    } catch (Exception ex) {
                        // Any error is printed and the lookup returns null, the same as for an
                        // absent key.
                        ex.printStackTrace(System.out);
                    }
                    return null;
                }

                @Override
                public int size() {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void put(Object key, Object value) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public Object remove(Object key) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        } else if ("parseReceiptJSON".equals(method)) {
            // The response must contain "receiptInfo", since get throws JSONException when it is
            // absent.
            JSONObject json = parseResponse((StreamConnection) input);
            // A missing "data" array gives a list of size 0.
            final JSONArray array = getArray(json, "data");
            final Map<Integer, Object> values = new HashMap<>();
            final JSONObject receiptInfo = (JSONObject) json.get("receiptInfo");
            return new FixedItemList() {

                @Override
                public ItemValue get(int index) {
                    return getRecord(array, index, values);
                }

                @Override
                public int size() {
                    return array != null ? array.length() : 0;
                }
            };
        } else if ("parsePackagesJSON".equals(method)) {
            JSONObject json = parseResponse((StreamConnection) input);
            // Same lazy view as parseReceiptJSON, built over the "packages" array.
            final JSONArray array = getArray(json, "packages");
            final Map<Integer, Object> values = new HashMap<>();
            return new ItemList() {

                @Override
                public ItemValue get(int index) {
                    return getRecord(array, index, values);
                }

                @Override
                public int size() {
                    return array != null ? array.length() : 0;
                }
            };
        } else if ("parseAdminJSON".equals(method)) {
            // Parses the whole reader into a HashMapStore, with one repair attempt and an empty
            // store as the last fallback.
            InputStreamReader is = (InputStreamReader) input;
            String json = readAll(is);

            JSONObject jObject;
            try {

                Object parsed = new JSONTokener(json).nextValue();
                // A non-object top value is turned into a JSONException so it takes the same
                // repair path as malformed text.
                if (!(parsed instanceof JSONObject)) {
                    throw new JSONException(json);
                }
                jObject = (JSONObject) parsed;
                return new HashMapStore(toMap(jObject));
            } catch (JSONException ex) {
                String fixed = json;
                try {
                    // Zone data may lack commas before these keys; insert them and parse again
                    if (json != null && json.indexOf("\"" + "zonePlaces" + "\"") > 0 && json.indexOf("\"" + "zones" + "\"") > 0) {
                        // For example "a":1 "uniqueID":2 becomes "a":1 ,"uniqueID":2; every
                        // occurrence of the key gets a comma, not only the ones that lacked it.
                        fixed = json.replace("\"" + "uniqueID" + "\"", "," + "\"" + "uniqueID" + "\"");
                        fixed = fixed.replace("\"" + "locationName" + "\"", "," + "\"" + "locationName" + "\"");
                        // If the repaired text still fails, the exception is caught below and the
                        // empty store is returned.
                        jObject = (JSONObject) new JSONTokener(fixed).nextValue();
                        System.out.println("fixed bad JSON");
                        return new HashMapStore(toMap(jObject));
                    }
                } catch (Exception ex1) {
                    System.out.println("got another ex: " + ex1);
                }
                System.out.println("JSON EX: " + ex + " for " + fixed);
            }
            // Reached on any parse failure the repair did not cover; callers get an empty map
            // rather than an exception.
            return new HashMapStore(new HashMap<String, Object>());
        } else if ("randomToken".equals(method)) {
            // The decimal text of a random double, for example "0.7281934405", is cut to its last
            // five characters, "34405"; text of five characters or fewer is returned whole.
            String token = "" + new SecureRandom().nextDouble();
            return token.length() > 5 ? token.substring(token.length() - 5) : token;
        } else if ("addToVectorStart".equals(method)) {
            ListResult lr = (ListResult) input;
            // The payload is inserted at index 0 of the item list in place, shifting the existing
            // items up; the branch returns null.
            lr.getItems().add(0, lr.getPayload());
        } else if ("getLastYearStart".equals(method)) {
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            Calendar calendar = Calendar.getInstance();
            // The stamp parameter is epoch milliseconds, read in the device's default time zone.
            calendar.setTimeInMillis(Long.parseLong(param.get("stamp")));
            int lastYear = calendar.get(Calendar.YEAR) - 1;
            // Month 0 is January, so a stamp in year Y yields midnight on the first day of Y-1;
            // the six-field set leaves the stamp's milliseconds unchanged.
            calendar.set(lastYear, 0, 1, 0, 0, 0);
            return new Long(calendar.getTimeInMillis());
        } else if ("getLastYearEnd".equals(method)) {
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(param.get("stamp")));
            int lastYear = calendar.get(Calendar.YEAR) - 1;
            // Month 11 is December, giving 23:59:59 on the last day of the previous year, again
            // keeping the input's milliseconds.
            calendar.set(lastYear, 11, 31, 23, 59, 59);
            return new Long(calendar.getTimeInMillis());
        } else if ("getAddDaysToStamp".equals(method)) {
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(param.get("stamp")));

            // The add parameter is required and may be negative; days are added before months.
            calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(param.get("add")));

            // Months are optional and applied after days; Calendar clamps the day of month when
            // the target month is shorter, so the order matters: from the 30th of a 31-day month
            // followed by a 30-day month, +1 day then +1 month ends on the 30th, while the reverse
            // order would end on the 1st of the month after.
            String months = param.get("addMonths");
            if (months != null) {
                calendar.add(Calendar.MONTH, Integer.parseInt(months));
            }
            return new Long(calendar.getTimeInMillis());
        } else if ("stampsHaveDifferentDate".equals(method)) {
            Map<String, String> param = StringUtil.parseTable(reqTokens[1], "&", "=");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(param.get("stamp1")));
            // Both dates are read in the device's default time zone. TRUE means they
            // differ.
            int day1 = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(Long.parseLong(param.get("stamp2")));
            // Day keys are year times 1000 plus day of year, for example day 45 of year Y gives
            // Y*1000+45; day of year never exceeds 366, so different dates never share a key.
            int day2 = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
            return day1 == day2 ? Boolean.FALSE : Boolean.TRUE;
        } else if ("getDeviceCountry".equals(method)) {
            Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
            // Country of the current configuration locale, as Locale.getCountry reports it.
            return activity.getResources().getConfiguration().locale.getCountry();
        } else if ("uploadJsonData".equals(method)) {
            final FileRequest fileRequest = (FileRequest) input;
            // The upload runs on its own thread and this branch returns null at once; the caller
            // receives no completion or error from here.
            new Thread() {
                @Override
                public void run() {
                    MultipartUploader.upload(fileRequest);
                }
            }.start();
        } else if ("getAndClearNativeAppCache".equals(method)) {
            Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
            // Loads the record stored under "nativeCustomFieldsCache", using the factory to create
            // CustomFieldsRecord objects for the read.
            final CustomFieldsRecord fields = (CustomFieldsRecord) AndroidHelper.loadObject(activity, "nativeCustomFieldsCache", new RecordFactory() {
                @Override
                public Record create() {
                    return new CustomFieldsRecord();
                }
            });
            // The stored file is deleted only after a load that returned a record, so the cached
            // fields are handed out once; a failed delete is logged and the fields are still
            // returned.
            if (fields != null) {
                try {
                    AndroidHelper.deleteStoredFile((Context) activity, "nativeCustomFieldsCache");
                } catch (Exception ex) {
                    StringUtil.printError("Faield to delete nativeCustomFieldsCache", ex);
                }
            }

            return fields;
        } else if ("setUpSmsReceiver".equals(method)) {
            final TextListener listener = (TextListener) input;
            Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
            // Returns null; incoming text goes to the listener set in registerSmsReceiver.
            registerSmsReceiver(activity, listener);
        }
        return null;
    }

    /**
     * Sets the static listener on SMSBroadcastReceiver first and only then starts the task, so the
     * listener is in place before the task begins.
     */
    private static void registerSmsReceiver(final Activity activity, final TextListener listener) {
        SMSBroadcastReceiver.setListener(listener);
        // Start the SMS retriever
        e<Void> task = a_2.a(activity).a();

        // Both callbacks are empty, so neither outcome of the task reaches the listener or the
        // caller.
        task.a(
                new c<Void>() {
                    @Override
                    public void a(Void aVoid) {
                    }
                });

        task.a(
                new b_2() {
                    @Override
                    public void a(Exception e) {
                    }
                });
    }

    /**
     * Copies a JSON object into a HashMap: strings, integers, booleans and nulls are kept, arrays
     * become lists with nested objects converted recursively, and any other type is logged and
     * left out. For example {"a":1,"b":1.5,"c":[{"d":"x"}]} gives {a=1, c=[{d=x}]}, with b logged.
     */
    private static HashMap toMap(JSONObject obj) throws Exception {
        HashMap<String, Object> res = new HashMap<String, Object>();
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // isNull is true for JSON null, so the key is kept with a Java null value.
            if (obj.isNull(key)) {
                res.put(key, null);
            } else {
                Object val = obj.get(key);
                if (val instanceof String || val instanceof Integer || val instanceof Boolean) {
                    res.put(key, val);
                } else if (val instanceof JSONArray) {
                    JSONArray array = (JSONArray) val;
                    List lval = new ArrayList();
                    res.put(key, lval);
                    for (int i = 0; i < array.length(); i++) {
                        Object el = array.get(i);
                        if (el instanceof JSONObject) {
                            lval.add(toMap((JSONObject) el));
                        } else {
                            // Non-object elements, including nested arrays, are added unchanged.
                            lval.add(array.get(i));
                        }

                    }
                } else {
                    System.out.println("unknown: key + " + key + " = " + val + " " + (val != null ? val.getClass() : null));
                }
            }
        }
        return res;
    }

    /**
     * Reads the reader to its end, rejoining lines with "\n", so "\r\n" endings become "\n" and a
     * final newline is always added; the reader is not closed here.
     */
    private static String readAll(InputStreamReader is) throws IOException {
        BufferedReader rd = new BufferedReader(is);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }

}
