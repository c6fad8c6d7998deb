// Stand-in for the urlhttp helper library's UrlHttpUtil (no registry serves that library): a real
// HTTP GET with HttpURLConnection on a worker thread, calling back as CallBackUtil says.
package com.yukon.apkeditorloader.urlhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlHttpUtil {

    public static void get(final String url, final CallBackUtil callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String message;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        code = connection.getResponseCode();
                        message = connection.getResponseMessage();
                        if (code / 100 == 2) {
                            RealResponse response = new RealResponse();
                            response.inputStream = connection.getInputStream();
                            final Object result = callBack.onParseResponse(response);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onResponse(result);
                                }
                            });
                            return;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    message = String.valueOf(e);
                }
                final int errorCode = code;
                final String errorMessage = message;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(errorCode, errorMessage);
                    }
                });
            }
        }).start();
    }

    public static void downloadFile(String url, CallBackUtil.CallBackFile callBack) {
        get(url, callBack);
    }

    // name is "R.type.entry", looked up in the app's own package.
    public static int getResourceId(Context context, String name) {
        String[] parts = name.split("\\.");
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }
}
