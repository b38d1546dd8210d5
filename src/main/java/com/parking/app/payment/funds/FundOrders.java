/*
 * Reorders the account's payment funds on the server and reads the id of the fund in position 0.
 * moveFundFirst takes the id list from fetchRatingUrl and asks reorderFunds to put the given fund
 * at position 0. reorderFunds sends the new comma-separated order to account_fund_order and then
 * reloads the payment sources.
 */
package com.parking.app.payment.funds;

import com.app.payment.ValueHolder;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.model.Account2;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Controlling order of payment funds.
 */
public class FundOrders {
    public static String getFundId(ParkingController network) {
        final Account2 account = network.getAccountStore();
        if (account != null){
            return account.parking.paymentSources.getActiveSourceId(0);
        }
        return null;
    }

    public static void moveFundFirst(ParkingController network, final String fundId) throws Exception {
        final Account2 account = network.getAccountStore();
        if (account != null){
            reorderFunds(network, 0, fundId, account.parking.paymentSources.fetchRatingUrl());
        }
    }

    /**
     * Every copy of id is dropped from fundIds, then id is written before element i of what
     * remains, or at the end when i equals the remaining count. Example: fundIds a,b,c with id c
     * and i 0 leaves a,b and yields "c,a,b"; with i 2 it yields "a,b,c". An i beyond the remaining
     * count writes no id.
     */
    public static ValueHolder reorderFunds(ParkingController network, final int i, final String id, Vector fundIds) throws Exception {
        final Hashtable map = network.getParams();

        StringBuffer buffer = new StringBuffer();
        Vector reorderedIds = new Vector();
        for (int j = 0; j < fundIds.size(); j++) {
            String fundId = (String) fundIds.elementAt(j);
            if(!fundId.equals(id)) {
                reorderedIds.addElement(fundId);
            }

        }
        for (int j = 0; j < reorderedIds.size(); j++) {
            if(j == i){
                if (buffer.length() > 0){
                    buffer.append(",");
                }
                buffer.append(id);
            }
            String fundId = (String) reorderedIds.elementAt(j);
            if (buffer.length() > 0){
                buffer.append(",");
            }
            buffer.append(fundId);
        }
        if(reorderedIds.size() == i){
            if (buffer.length() > 0){
                buffer.append(",");
            }
            buffer.append(id);
        }

        map.put("data", buffer.toString());
        network.requestOperationDefault("account_fund_order", map);

        return network.loadPaymentSources();
    }
}
