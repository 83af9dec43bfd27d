// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient. A device position can't be had here:
// after start() it reports, once, the province and city named by the run's Java system properties
// "location.province" and "location.city", to the listeners on the main thread. With neither set (or without
// setIsNeedAddress(true)) the fix carries no address: getProvince()/getCity() return null.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final boolean withAddress = option.isNeedAddress;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return; // stopped before the fix arrived
                }
                BDLocation location = withAddress
                        ? new BDLocation(System.getProperty("location.province"), System.getProperty("location.city"))
                        : new BDLocation(null, null);
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
