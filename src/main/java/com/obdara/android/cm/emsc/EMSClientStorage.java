/*
 * Process-wide singleton that hands out property sections for device information or configuration.
 * getPSection builds a new section object from the stored context on every call, and any section
 * number other than DEVICEINFO or CONFIGURATION yields null.
 */
package com.obdara.android.cm.emsc;

import android.content.Context;

import com.obdara.android.cm.emsc.impl.ConfigurationImpl;
import com.obdara.android.cm.emsc.impl.DeviceInfoImp;

import java.util.Properties;

public class EMSClientStorage {
    static final int DEVICEINFO = 1;
    static final int CONFIGURATION = 2;

    private static volatile EMSClientStorage _theInstance = null;

    private Context context = null;

    private EMSClientStorage() {
    }
    
    /**
     * Only the first caller's context is kept; later calls get the same instance whatever context
     * they pass.
     */
    static EMSClientStorage getInstance(Context aContext) {

        if (_theInstance == null) {
            synchronized(EMSClientStorage.class) {
                if (_theInstance == null) {
                    // The context is set before the instance is published to the volatile field,
                    // so no thread sees an instance without it.
                    EMSClientStorage storage = new EMSClientStorage();
                    storage.context = aContext;
                    _theInstance = storage;
                }
            }
        }
        return _theInstance;
    }
    
    public Properties getPSection(int aSection) {

        Properties section = null;

        switch (aSection) {
        case DEVICEINFO:
            section = new DeviceInfoImp(context);
            break;
        case CONFIGURATION:
            section = new ConfigurationImpl(context);
            break;
        }

        return section;
    }
}
