package com.app.payment;

import com.codename1.l.e.d;
import com.parking.app.ParkingController;
import com.b.permit.response.AmountHolder;
import com.b.permit.response.AssetEntry;
import ee.brivono.framework.mobile.IdProvider;
import ee.brivono.framework.mobile.Labeled;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The group, holds header data and list of items.
 *
 */
public class SessionGroup extends d implements IdProvider {
    /** Default header. */
    private String defaultKey;
    /** Group name info. */
    private String groupName;

    /** Loaded flag. */
    private boolean loaded;

    /** Selected item key. */
    private String selectedKey;

    /**
     * Constructor.
     *
     * @param groupName group name
     * @param list list to add
     * @param defaultKey default header key
     * @param loaded group loaded flag
     * @param context context
     * @param selectedKey selected item key
     */
    public SessionGroup(final String groupName, final Vector list,
        final String defaultKey, boolean loaded, ParkingController context,
            String selectedKey) {
        super();
        this.groupName = groupName;
        this.defaultKey = defaultKey;
        this.loaded = loaded;
        this.selectedKey = selectedKey;

        // A single entry gets no header.
        if (list.size() > 1) {
          a(defaultKey);
        }

        Vector optionsList = new Vector();
        for (int i = 0; i < list.size(); i++) {
            AssetEntry option = (AssetEntry) list.elementAt(i);
            // canHandle's result is stored with each option.
            Labeled validationMsg = context.canHandle(option);
            optionsList.addElement(new CountryOption(option, validationMsg));
        }
        // Sort
        context.sortVector(optionsList, "Object");

        for (int i = 0; i < optionsList.size(); i++) {
            CountryOption option = (CountryOption) optionsList.elementAt(i);
            a(option);
        }
    }

    /**
     * Get the selected index.
     * @return selected index
     */
    public int getId() {
        // Blank or null keys, or no match, give -1. The search starts at 1 and subtracts 1 because
        // index 0 is taken to be the header.
        if(selectedKey != null && selectedKey.trim().length() > 0){
          for(int i = 1; i < a(); i++){
              Object option = a(i);
              CountryOption opt = (CountryOption) option;
              if(selectedKey.equals(opt.getSource().partnerId)){
                  // substract header in case default header selected
                  return i - 1;
              }
          }
        }
        return -1;
    }

    /**
     * Flag get.
     * @return loaded flag
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Flag getter.
     * @return group name
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Refresh second block of content with loaded data.
     *
     * @param newData server data
     * @param context context
     */
    public void refreshItems(Vector newData, ParkingController context) {

        loaded = true;

        // Keep existing entries and add loaded ones that are not present yet
        Hashtable id2option = new Hashtable();
        Vector mergedData = new Vector();
        for (int i = 0; i < a(); i++) {
            Object item = a(i);
            // The instanceof check skips the header string.
            if (item instanceof CountryOption) {
                CountryOption option = (CountryOption) item;
                id2option.put(option.getSource().
                    partnerId, "");
                mergedData.addElement(option);
            }
        }
        for (int j = 0; j < newData.size(); j++) {
            AssetEntry loadedo =
                (AssetEntry) newData.elementAt(j);
            // Existing entries win over loaded ones with the same partnerId. Duplicates within
            // newData itself are all added, since only previously present ids are recorded.
            if (id2option.get(loadedo.partnerId) == null) {
                Labeled validationMsg = context.canHandle(loadedo);
                mergedData.addElement(new CountryOption(loadedo, validationMsg));
            }
        }

        // The selected entry is captured before c() and the re-adding loop.
        CountryOption selectedEntry = null;
        int selected = b();
        if (selected >= 0) {
            Object item = a(selected);
            if (item instanceof CountryOption) {
                selectedEntry = (CountryOption)item;
            }
        }

        // sort combined vector
        context.sortVector(mergedData, "Object");

        c();
        for (int i = 0; i < mergedData.size(); i++) {
            CountryOption option = (CountryOption) mergedData.elementAt(i);
            a(option);
        }
        // The header returns to index 0 only when more than one option was added.
        if (a() > 1) {
            a(defaultKey, 0);
        }

        // Re-do selection
        if (selectedEntry != null) {
            for (int i = 0; i < a(); i++) {
                if (selectedEntry == a(i)) {
                    c(i);
                }
            }
        }

    }

    /**
     * Set query state of the entries with the given key.
     *
     * @param state state
     * @param key provider key
     */
    public void setFilterForKey(AmountHolder state, String key) {
        // Every entry with a matching partnerId is updated, not just the first. A null key throws.
        for (int k = 0; k < a(); k++) {
            Object val = a(k);

            if (val instanceof CountryOption) {
                CountryOption el = (CountryOption) val;
                if (key.equals(el.getSource().partnerId)) {
                    el.setQueryState(state);
                }
            }
        }
    }
}
