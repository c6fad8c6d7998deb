/*
 * Drives OpenVPNFileDialog over real temporary folders. It reads the list labels back from the
 * adapter and checks which folders and files are listed, when the select button is enabled, and
 * what result the dialog sets on selection or on back.
 */
package net.soldemex.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNFileDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the adapter's row labels in display order.
     */
    private static List<String> entries(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /**
     * Opens a picker that lists only .ovpn files, cannot return a folder and needs the select
     * button to confirm a file.
     */
    private OpenVPNFileDialog picker(String start) {
        Intent intent = new Intent().putExtra("START_PATH", start)
                .putExtra("CAN_SELECT_DIR", false)
                .putExtra("SELECTION_MODE", 1)
                .putExtra("OPTION_ONE_CLICK_SELECT", false)
                .putExtra("FORMAT_FILTER", new String[] {".ovpn"})
                .putExtra("OPTION_PROMPT", "选择线路文件");
        return Robolectric.buildActivity(OpenVPNFileDialog.class, intent).setup().get();
    }

    @Test
    public void opensAFolderAndReturnsTheChosenProfile() throws Exception {
        File vpn = tmp.newFolder("vpn");
        File profile = new File(vpn, "home.ovpn");
        assertTrue(profile.createNewFile());
        // notes.txt lacks the .ovpn ending and must not be listed.
        assertTrue(new File(vpn, "notes.txt").createNewFile());
        OpenVPNFileDialog activity = picker(tmp.getRoot().getAbsolutePath());
        ListView list = activity.findViewById(R.id.file_list);
        assertEquals("选择线路文件", activity.getTitle().toString());
        // The temporary root has a parent, so ".." comes first, followed by its only folder.
        assertEquals(Arrays.asList("..", "vpn/"), entries(list));
        // Disabled because CAN_SELECT_DIR is false and no file is picked yet.
        assertFalse(activity.findViewById(R.id.file_select).isEnabled());

        // Position 1 is "vpn/" (position 0 is ".."), so this opens that folder.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("..", "home.ovpn"), entries(list));
        assertFalse(activity.findViewById(R.id.file_select).isEnabled());
        // Position 1 is now home.ovpn. Without one-click selection, the tap only picks the file
        // and the activity keeps running.
        list.performItemClick(null, 1, 1);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.file_select).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(profile.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    @Test
    public void missingFolderListsNothingAndBackCancels() {
        // The folder does not exist, so listFiles() returns null, but its parent still yields the
        // ".." row.
        OpenVPNFileDialog activity = picker(new File(tmp.getRoot(), "gone").getAbsolutePath());
        assertEquals(Arrays.asList(".."), entries((ListView) activity.findViewById(R.id.file_list)));
        // No result was set, so back leaves the default RESULT_CANCELED.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
