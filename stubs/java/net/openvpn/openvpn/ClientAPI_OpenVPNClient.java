// Stand-in for the OpenVPN core's ClientAPI_OpenVPNClient (the real core is a native library that
// no registry serves): only the two static calls that the app makes, written from its callers.
package net.openvpn.openvpn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class ClientAPI_OpenVPNClient {
    // Directives whose argument names a file that a merged profile carries inline.
    private static final List<String> FILE_DIRECTIVES = Arrays.asList(
            "ca", "cert", "key", "tls-auth", "tls-crypt", "tls-crypt-v2", "extra-certs", "dh",
            "pkcs12", "secret", "crl-verify", "http-proxy-user-pass");

    /**
     * Reads the profile at path; with follow_references, each file that a directive names by a
     * path relative to the profile's folder is inlined as a <directive>...</directive> block.
     * Status MERGE_SUCCESS, or MERGE_OVPN_FILE_FAILED / MERGE_REF_FAIL when a file can't be read.
     */
    public static ClientAPI_MergeConfig merge_config_static(String path, boolean follow_references) {
        File profile = new File(path);
        String text;
        try {
            text = read(profile);
        } catch (IOException e) {
            return new ClientAPI_MergeConfig("MERGE_OVPN_FILE_FAILED", profile.getName(), null);
        }
        if (!follow_references)
            return new ClientAPI_MergeConfig("MERGE_SUCCESS", profile.getName(), text);

        StringBuilder merged = new StringBuilder();
        String block = null;
        for (String line : text.split("\r?\n")) {
            String[] words = line.trim().split("\\s+");
            if (block != null) {
                if (words[0].equals("</" + block + ">"))
                    block = null;
            } else if (words[0].matches("<[^/>]+>")) {
                block = words[0].substring(1, words[0].length() - 1);
            } else if (FILE_DIRECTIVES.contains(words[0]) && words.length > 1
                    && !words[1].equals("[inline]")) {
                File ref = new File(words[1]).isAbsolute() ? new File(words[1])
                        : new File(profile.getAbsoluteFile().getParentFile(), words[1]);
                try {
                    merged.append('<').append(words[0]).append(">\n").append(read(ref).trim())
                            .append("\n</").append(words[0]).append(">\n");
                } catch (IOException e) {
                    return new ClientAPI_MergeConfig("MERGE_REF_FAIL", profile.getName(), null);
                }
                if (words[0].equals("tls-auth") && words.length > 2)
                    merged.append("key-direction ").append(words[2]).append('\n');
                continue;
            }
            merged.append(line).append('\n');
        }
        return new ClientAPI_MergeConfig("MERGE_SUCCESS", profile.getName(), merged.toString());
    }

    /**
     * A usable client profile names at least one remote and a CA, and closes every inline block.
     */
    public static ClientAPI_EvalConfig eval_config_static(ClientAPI_Config config) {
        String content = config.getContent() == null ? "" : config.getContent();
        boolean remote = false;
        boolean ca = false;
        String block = null;
        for (String line : content.split("\r?\n")) {
            String word = line.trim().split("\\s+")[0];
            if (block != null) {
                if (word.equals("</" + block + ">"))
                    block = null;
            } else if (word.matches("<[^/>]+>")) {
                block = word.substring(1, word.length() - 1);
                ca |= block.equals("ca");
            } else {
                remote |= word.equals("remote");
                ca |= word.equals("ca");
            }
        }
        return new ClientAPI_EvalConfig(!remote || !ca || block != null);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
