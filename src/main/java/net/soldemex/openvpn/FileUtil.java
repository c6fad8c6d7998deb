/*
 * Reads and writes whole text files as UTF-8, either in the app's private files folder or among
 * the bundled assets. Each read passes a freshly opened stream to readText, which closes it even
 * when reading fails.
 */
package net.soldemex.openvpn;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class FileUtil {

    // Writes (or replaces) the app-private file name.
    public static void writeFileAppPrivate(Context context, String name, String content) throws IOException {
        // MODE_PRIVATE truncates an existing file of this name, so the new content replaces the
        // old rather than being appended.
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static String readAsset(Context context, String name) throws IOException {
        return readText(context.getAssets().open(name));
    }

    public static String readFileAppPrivate(Context context, String name) throws IOException {
        return readText(context.openFileInput(name));
    }

    private static String readText(InputStream in) throws IOException {
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty stream has no token, which is why hasNext() guards it
            // and "" is returned.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }
}
