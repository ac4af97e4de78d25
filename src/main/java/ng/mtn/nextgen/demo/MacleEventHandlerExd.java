/*
 * Customizes the mini-app SDK's default event handler for this host app, and the SDK calls each
 * override. On init it registers the native APIs that mini-app JavaScript can call. It derives the
 * user id hash from the cached phone number and installs a process-wide HTTPS socket factory whose
 * server checks go to the platform trust store. It also supplies fixed header fields for requests.
 * The handler keeps no state of its own.
 */
package ng.mtn.nextgen.demo;

import android.util.Log;

import com.huawei.astp.macle.sdk.MacleEnv;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.v2.adapter.DefaultMacleEventHandler;

import ng.mtn.nextgen.api.GotoBrowser;
import ng.mtn.nextgen.api.MaCheckMethod;
import ng.mtn.nextgen.api.MaGetAppInfo;
import ng.mtn.nextgen.api.MaGetLocale;
import ng.mtn.nextgen.api.MaHwSsoString;
import ng.mtn.nextgen.api.SaveBase64Image;
import ng.mtn.nextgen.api.SaveFileToPhone;
import ng.mtn.nextgen.api.SaveImage;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MacleEventHandlerExd extends DefaultMacleEventHandler {

    @Override
    public void onInit(MacleEnv env) {
        // The parent's setup runs first, so the environment is ready before the extra APIs are
        // added.
        super.onInit(env);
        // Ten instances are registered in array order, including two distinct classes both named
        // MaGetToken: one from the api package and one from this package.
        for (MacleNativeApi api : new MacleNativeApi[]{new GotoBrowser(), new MaCheckMethod(), new MaGetAppInfo(),
                new MaGetLocale(), new ng.mtn.nextgen.api.MaGetToken(), new MaHwSsoString(), new SaveBase64Image(),
                new SaveImage(), new SaveFileToPhone(), new MaGetToken()}) {
            env.addExternalApi(api);
        }
    }

    @Override
    public String getUidHash() {
        String msisdn = PhoneNumCache.INSTANCE.getPhoneNumber();
        try {
            // The phone number's bytes, in the platform default charset, hash to 16 bytes, which
            // the loop renders as 32 lowercase hex characters.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(msisdn.getBytes());
            byte[] arr = md5.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : arr) {
                // Masking turns the signed byte into 0 to 255, so byte -1 becomes 255 and prints
                // "ff" rather than a sign-extended "ffffffff".
                int i = b & 0xFF;
                // Values below 16 give a single digit; for example, 10 gives "a", which the next
                // check pads to "0a".
                String hex = Integer.toHexString(i);
                //不足两位，前面补0
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            msisdn = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the id falls back to the decimal String.hashCode of the
            // number, which can be negative and is much shorter.
            msisdn = String.valueOf(msisdn.hashCode());
        }
        return msisdn;

    }

    @Override
    public void setHttpsTrustManager() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates;
            // the first manager returned is used as the X509 one.
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String s) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String s) throws CertificateException {
                    // Server chains are checked exactly as the default platform trust manager
                    // would check them, and a failure throws CertificateException.
                    defaultTm.checkServerTrusted(chain, s);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, SecureRandom.getInstance("SHA1PRNG"));
            // This becomes the default factory for every HttpsURLConnection created later in the
            // process, not only for SDK requests.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        } catch (Exception e) {
            // On any failure, the earlier default socket factory stays in place and the error is
            // only logged.
            Log.e("DefaultEventHandler", "exception occurred, when set https trust manager");
        }
    }

    @Override
    public JSONObject getRequestHead() {
        JSONObject head = new JSONObject();
        try {
            // Every call builds a new object holding the same six constant entries.
            head.put("third-party-id", "THIRD_PARTY_ID_PLACEHOLDER");
            head.put("Content-Type", "application/json");
            head.put("ignoreexpirycheck", "true");
            head.put("channel", "MTNAPPNXG");
            head.put("bundle-id", "ng.mtn.nextgen");
            head.put("platform-id", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return head;
    }
}
