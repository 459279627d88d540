// Stand-in for the Google Mobile Ads response info: every ad here is served by the stand-in's
// own adapter, and this names its class.
package com.google.android.gms.ads;

public class ResponseInfo {
    static final String ADAPTER_CLASS_NAME = "com.google.android.gms.ads.StandInAdapter";

    public String getMediationAdapterClassName() {
        return ADAPTER_CLASS_NAME;
    }

    @Override
    public String toString() {
        return "ResponseInfo{adapter=" + ADAPTER_CLASS_NAME + "}";
    }
}
