package net.soldemex.openvpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.net.URLDecoder;

/**
 * Handles the profile actions that ProfileListActivity sends: DELETE_PROFILE and RENAME_PROFILE
 * act on the imported profile file whose list name (see ProfileUtil) is the PROFILE extra.
 */
public class OpenVPNService extends Service {

    public static class InternalError extends RuntimeException {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("net.soldemex.openvpn.DELETE_PROFILE".equals(action)) {
            File file = importedFile(intent.getStringExtra("net.soldemex.openvpn.PROFILE"));
            if (file != null)
                file.delete();
        } else if ("net.soldemex.openvpn.RENAME_PROFILE".equals(action)) {
            File file = importedFile(intent.getStringExtra("net.soldemex.openvpn.PROFILE"));
            String new_name = intent.getStringExtra("net.soldemex.openvpn.NEW_PROFILE");
            if (file != null && new_name != null)
                file.renameTo(new File(getFilesDir(), new_name + ".ovpn"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    // The list shows a file's URL-decoded name without its five-character ".ovpn" ending.
    private File importedFile(String profile) {
        for (String name : fileList()) {
            String decoded = URLDecoder.decode(name);
            if (ProfileUtil.has_ovpn_ext(decoded)
                    && decoded.substring(0, decoded.length() - 5).equals(profile))
                return new File(getFilesDir(), name);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
