package ee.brivono.framework.mobile;

import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.GatewayHelper;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.net.Session;

import java.util.Hashtable;

/**
 * Loads the signed-in account through the gateway, the way FileQueries loads the file list: the
 * gateway's own parameters (phone number and PIN or token) with an account_check for the wallet and
 * the private data.
 */
public class AccountLoader {

    /**
     * The session is the caller's; the account is returned, not stored in it. Service errors reach
     * the caller.
     */
    public static Account2 load(Gateway gateway, Session session) throws Exception {
        Hashtable params = gateway.getParams();
        params.put("services", "parking");
        params.put("data", "wallet,private");
        return (Account2) GatewayHelper.execute(gateway, "account_check", params);
    }
}
