/*
 * Sends an entered SMS code to the login endpoint's "v1/verifyPhoneCode" call and reports the
 * outcome as a RegisterActivity event carrying the country code and number.
 * PhoneVerificationFragment.verifyCode starts it on its own thread.
 */
package app.onboarding;

import android.content.Context;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.endpoint.Endpoints;
import app.http.HttpClient;
import app.ui.AppLogger;

import com.lorvalix.service.network.rpc.HttpException;
import com.lorvalix.view.login.RegisterActivity;

import contact.DataInput;

public final class VerifyCodeTask implements Runnable {
    public final int countryCode;
    public final long nationalNumber;
    public final Context context;
    public final String code;

    public VerifyCodeTask(int countryCode, long nationalNumber, String code, Context context) {
        this.countryCode = countryCode;
        this.nationalNumber = nationalNumber;
        this.code = code;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            PacketBuilder request = new PacketBuilder();
            // The append order is the wire layout of the request: int country code, long national
            // number, then the code string; changing it changes the bytes sent.
            request.appendInt(countryCode);
            request.appendLong(nationalNumber);
            request.appendString(code);
            final DataInput response = HttpClient.requestWithTiming(Endpoints.getLoginEndpoint(), "v1/verifyPhoneCode", null, request);
            // A null response counts as a rejected code, the same as a false reply; result 0 comes
            // only when the reply's first boolean is true.
            int resultCode = response != null && ((ByteReader) response).readBoolean() ? 0 : 1;
            RegisterActivity.broadcastRegInfoEvent(context, resultCode, "", countryCode, nationalNumber);
        } catch (HttpException timeSyncException) {
            AppLogger.logIgnored(timeSyncException);
            RegisterActivity.broadcastRegInfoEvent(context, 5, timeSyncException.getMessage(), countryCode, nationalNumber);
        }
    }
}
