// Stand-in for the OpenVPN core's ClientAPI_EvalConfig: what eval_config_static found.
package net.openvpn.openvpn;

public class ClientAPI_EvalConfig {
    private final boolean error;

    ClientAPI_EvalConfig(boolean error) {
        this.error = error;
    }

    public boolean getError() {
        return error;
    }
}
