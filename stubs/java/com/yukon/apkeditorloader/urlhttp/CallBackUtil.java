// Stand-in for the urlhttp helper library's CallBackUtil (no registry serves that library).
// onParseResponse runs on UrlHttpUtil's worker thread; onResponse and onFailure on the main thread.
package com.yukon.apkeditorloader.urlhttp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

public abstract class CallBackUtil<T> {

    public abstract T onParseResponse(RealResponse response) throws IOException;

    public abstract void onFailure(int errorCode, String message);

    public abstract void onResponse(T response);

    // The whole stream as UTF-8 text.
    public String getRetString(InputStream inputStream) {
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * Writes the body to destFileDir/destFileName and hands that File to onResponse.
     */
    public abstract static class CallBackFile extends CallBackUtil<File> {
        private final File file;

        public CallBackFile(String destFileDir, String destFileName) {
            file = new File(destFileDir, destFileName);
        }

        @Override
        public File onParseResponse(RealResponse response) throws IOException {
            Files.copy(response.inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        }
    }
}
