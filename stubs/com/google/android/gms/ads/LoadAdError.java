// Stand-in for the mobile ads SDK, which no registry here serves: there is no ad network, so
// an ad "loads" at once and the ad area shows a plain placeholder (see AdView).
package com.google.android.gms.ads;

/** Never made here, since no load fails; it carries what the app logs of a failure. */
public class LoadAdError {
    private final int code;
    private final String domain;
    private final String message;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return domain;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Always null; Object takes the place of the SDK's ResponseInfo type here.
     */
    public Object getResponseInfo() {
        return null;
    }

    public LoadAdError getCause() {
        return null;
    }

    @Override
    public String toString() {
        return domain + " " + code + ": " + message;
    }
}
