/*
 * Builds a lookup of packages from an item list. Each item with both an id and a status is
 * recorded in order with that status, an optional name and, for requested packages, a non-blank
 * request time. The status map then answers selected, requested and available queries by id.
 */
package com.b.permit.response;

import ee.brivono.framework.mobile.items.ItemList;
import ee.brivono.framework.mobile.items.ItemValue;

import java.util.Hashtable;
import java.util.Vector;

public class PackageSelection {
    /**
     * Starts as the id passed in and is replaced by the last item whose status is "selected".
     */
    private String selectedId;
    private Hashtable statuses;    // id -> status
    private Vector ids;            // (string)
    private Hashtable names;
    private Hashtable requestTimes;
    private boolean hasEntries;

    public PackageSelection(String sid, ItemList itemList) {
        selectedId = sid;
        statuses = new Hashtable();
        ids = new Vector();
        names = new Hashtable();
        // The given id counts as selected even if no item lists it, unless a later item with the
        // same id sets another status.
        if (sid != null)
            statuses.put(sid, "selected");
        requestTimes = new Hashtable();

        // True for any non-empty list, even when no item has both an id and a status, so ids can
        // be empty while hasEntries is true.
        hasEntries = itemList != null && itemList.size() > 0;
        if (itemList != null) {
            int cnt = itemList.size();
            for (int i = 0; i < cnt; i++) {
                ItemValue item = itemList.get(i);
                String id = item.convert("id");
                if (id != null) {
                    String status = item.convert("status");
                    if (status != null) {
                        if ("selected".equals(status))
                            selectedId = id;
                        else if ("requested".equals(status)) {
                            String rt = item.convert("requestedPackageChangeTime");
                            // Whitespace-only times are skipped, so getRequestTime returns null
                            // for them.
                            if (rt != null && rt.trim().length() > 0)
                                requestTimes.put(id, rt);
                        }
                        statuses.put(id, status);
                        // Items with no status never reach ids; a repeated id is appended again,
                        // and its later status wins.
                        ids.addElement(id);

                        String nameValue = item.convert("name");
                        if (nameValue != null) {
                            names.put(id, nameValue);
                        }
                    }
                }
            }
        }
    }

    public Vector getIds() {
        return ids;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public String getRequestTime(String id) {
        return (String)requestTimes.get(id);
    }

    public boolean isSelected(String id) {
        String status = (String)statuses.get(id);
        return status != null && "selected".equals(status);
    }

    public boolean isRequested(String id) {
        String status = (String)statuses.get(id);
        return status != null && "requested".equals(status);
    }

    public boolean isAvailable(String id) {
        String status = (String)statuses.get(id);
        return status != null && "available".equals(status);
    }

    public String getName(String id) {
        return id != null ? (String)names.get(id) : null;
    }

    public boolean hasEntries() {
        return hasEntries;
    }
}
