// Stand-in for the OpenVPN core's ClientAPI_MergeConfig: the outcome of merge_config_static.
package net.openvpn.openvpn;

/**
 * Unlike the OpenVPN core's class, this stub has no errorText or refPathList.
 */
public class ClientAPI_MergeConfig {
    private final String status;
    private final String basename;
    private final String profileContent;

    ClientAPI_MergeConfig(String status, String basename, String profileContent) {
        this.status = status;
        this.basename = basename;
        this.profileContent = profileContent;
    }

    public String getStatus() {
        return status;
    }

    public String getBasename() {
        return basename;
    }

    public String getProfileContent() {
        return profileContent;
    }
}
