// Stand-in for the OpenVPN core's ClientAPI_Config (the real core is a native library that no
// registry serves): the profile text that eval_config_static checks.
package net.openvpn.openvpn;

public class ClientAPI_Config {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
