/*
 * Checks that ProfileUtil reads an imported profile back unchanged and rejects any other source
 * with OpenVPNService.InternalError. It also checks that UserUtil keeps a user name and password
 * across getInstance calls.
 */
package net.soldemex.openvpn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileUtilTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void readsAnImportedProfile() throws Exception {
        FileUtil.writeFileAppPrivate(app, "home.ovpn", "client\nremote vpn.example 1194\n");
        // Under the "imported" source, read_file returns the file's text exactly as written to the
        // app's private files.
        assertEquals("client\nremote vpn.example 1194\n", new ProfileUtil(app).read_file("imported", "home.ovpn"));
    }

    @Test(expected = OpenVPNService.InternalError.class)
    public void otherSourceThrowsInternalError() throws Exception {
        // Any source other than "imported" raises InternalError instead of reading.
        new ProfileUtil(app).read_file("remote", "home.ovpn");
    }

    @Test
    public void userUtilKeepsTheLogin() {
        // Each call goes through getInstance, so the values must survive across the instances or
        // calls it returns.
        UserUtil.getInstance(app).setUsername("alice");
        UserUtil.getInstance(app).setPassword("secret");
        assertEquals("alice", UserUtil.getInstance(app).getUsername());
        assertEquals("secret", UserUtil.getInstance(app).getPassword());
    }
}
