package com.talrotor.attendance.secugen.Remote;

import android.os.Handler;
import android.os.Looper;

import com.talrotor.attendance.secugen.Util.Constant;

import java.net.URI;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;

/**
 * Builds the clients of the school's attendance web service. The service answers beside the
 * update check that Constant.urlCheckUpdates names; the system property SERVICE_URL_PROPERTY
 * (e.g. "http://127.0.0.1:8080/") replaces that URL's scheme, host and port.
 */
public class ApiUtils {
    public static final String SERVICE_URL_PROPERTY = "attendance.service.url";

    /**
     * Replies are handed to the main thread, as Retrofit does on a device.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static ePunjabAttendanceApiServices getApiService() {
        return getApiServiceForUpdate();
    }

    public static ePunjabAttendanceApiServices getApiServiceForUpdate() {
        URI updates = URI.create(Constant.urlCheckUpdates);
        String root = System.getProperty(SERVICE_URL_PROPERTY, updates.getScheme() + "://" + updates.getAuthority() + "/");
        String path = updates.getPath();
        String baseUrl = root.replaceAll("/+$", "") + "/" + path.substring(1, path.lastIndexOf('/') + 1);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(MAIN_THREAD)
                .build()
                .create(ePunjabAttendanceApiServices.class);
    }
}
