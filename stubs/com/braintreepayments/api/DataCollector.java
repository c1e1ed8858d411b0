// Stand-in for Braintree's DataCollector (payment gateway, not rebuilt): device data is a device session id made here.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class DataCollector {
    public static void collectDeviceData(BraintreeFragment fragment, final BraintreeResponseListener<String> listener) {
        final JSONObject deviceData = new JSONObject();
        try {
            // Only a random id here; the library also gathers device fraud data.
            deviceData.put("device_session_id", UUID.randomUUID().toString().replace("-", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        fragment.postOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(deviceData.toString());
            }
        });
    }
}
