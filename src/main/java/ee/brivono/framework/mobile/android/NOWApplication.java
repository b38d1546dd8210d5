/*
 * Application that owns a SessionHolder and a static record of the current activity. The holder's
 * Provider loads records through AndroidHelper.loadObject: createLayer loads a ChargerRecord from
 * "mapSelectedAssetFile" and attaches the given DurationSource to its connector items. getLayer
 * loads a StationRecord from "mapSelectedRentalCarFile". Both return null after printing any
 * exception.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.app.Application;

import ee.brivono.framework.mobile.model.DurationSource;
import ee.brivono.framework.mobile.net.Provider;
import ee.brivono.framework.mobile.net.SessionHolder;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.ui.ChargerRecord;
import ee.brivono.framework.mobile.ui.StationRecord;

public class NOWApplication extends Application {

    private static Activity currentActivity;
    private SessionHolder mapFileProvider;

    public NOWApplication() {
        super();
        this.mapFileProvider = new SessionHolder(new Provider() {
            @Override
            public ChargerRecord createLayer(DurationSource dateProvider) {
                try {
                    ChargerRecord r = (ChargerRecord) AndroidHelper.loadObject(NOWApplication.this, 
                            "mapSelectedAssetFile", new RecordFactory() {
                            @Override
                            public Record create() {
                                return new ChargerRecord();
                            }                    
                        });
                    // The context is set before returning; a failure here also yields null.
                    r.getConnector().getItems().setContext(dateProvider);
                    return r;
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                    return null;
                }
            }
            @Override
            public StationRecord getLayer() {
                try {
                    return (StationRecord) AndroidHelper.loadObject(NOWApplication.this, "mapSelectedRentalCarFile", new RecordFactory() {
                        @Override
                        public Record create() {
                            return new StationRecord();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                    return null;
                }
            }

        });
    }
    public SessionHolder getMapFileProvider() {
        return mapFileProvider;
    }

    public static void clearCurrentActivity(){
        currentActivity = null;
    }
    /**
     * Returns true only when a different activity is stored; a second call with the same activity
     * returns false until clearCurrentActivity resets it.
     */
    public static boolean setCurrentActivity(Activity activity){
        if (currentActivity != activity){
            currentActivity = activity;
            return true;
        }
        return false;
    }
}
