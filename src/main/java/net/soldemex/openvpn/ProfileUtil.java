package net.soldemex.openvpn;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ProfileUtil {
    private Context context;
    public ProfileUtil(Context context){
        this.context = context;
    }

    // True if the name ends in .ovpn or .OVPN
    public static boolean has_ovpn_ext(String basename)
    {
        if (basename == null)
            return false;
        return basename.endsWith(".ovpn") || basename.endsWith(".OVPN");
    }

    /**
     * 获取本地assets的文件列表
     */
    public String[] get_assets_list(){
        AssetManager am = context.getAssets();
        String[] files = null;
        try {
            // Lists only the top level of the assets folder.
            files = am.list("");
        }catch (IOException e){
            Log.e("tag", e.getMessage());
            // Returns null on failure instead of an empty array.
            return null;
        }

        return files;
    }

    /**
     * 获取本地文件列表
     */
    public String[] get_file_list(){
        return context.fileList();
    }

    /**
     * Bundled profiles come first, then imported ones; a name present in both appears twice.
     */
    public ArrayList<String> get_profile_list(){
        ArrayList<String> profileList = new ArrayList<>();
        String decodedStr = null;

        String[] assets_files_list = get_assets_list();
        String[] profiles_list = get_file_list();

        for(int i=0; i<assets_files_list.length; i++) {
            // Names are URL-decoded, then the five-character ".ovpn" is cut: "my%20vpn.ovpn"
            // becomes "my vpn".
            decodedStr = URLDecoder.decode(assets_files_list[i]);
            if (has_ovpn_ext(decodedStr)) {
                profileList.add(decodedStr.substring(0, decodedStr.length() - 5));
            }
        }

        // get the profiles we imported (and that are still in app private storage)
        for(int i=0; i<profiles_list.length; i++) {
            decodedStr = URLDecoder.decode(profiles_list[i]);
            if (has_ovpn_ext(decodedStr)) {
                profileList.add(decodedStr.substring(0, decodedStr.length() - 5));
            }
        }

        return profileList;
    }

    /**
     * source picks where name is read: "bundled" reads an asset, "imported" reads an app-private
     * file, anything else throws.
     */
    public String read_file(String source, String name) throws IOException {
        if (source.equals("bundled")) // .ovpn file is a bundled asset
            return FileUtil.readAsset(context, name);
        else if (source.equals("imported"))       // .ovpn file was previously imported
            return FileUtil.readFileAppPrivate(context, name);
        else
            throw new OpenVPNService.InternalError();
    }
}
