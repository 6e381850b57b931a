// Stand-in for the ad mediation SDK: no ad is served here. An error with its code and message.
package com.xiaomi.ad.mediation;

public class MMAdError {
    public final int errorCode;
    public final String errorMessage;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "MMAdError{code=" + errorCode + ", message=" + errorMessage + "}";
    }
}
