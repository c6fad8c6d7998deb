/*
 * Browses the file system one folder at a time and hands a chosen file, or the open folder, back
 * to the caller. onCreate reads the options, wires the list and the select button, then opens the
 * start folder. open_dir rebuilds two parallel lists and clears the selection. A tap either
 * descends into a folder or picks a file. return_path ends the activity with the path.
 */
package net.soldemex.openvpn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File picker started by ProfileListActivity. Extras: START_PATH (first folder), FORMAT_FILTER
 * (endings of the files listed), CAN_SELECT_DIR (the select button may return the open folder),
 * OPTION_ONE_CLICK_SELECT (a tap on a file returns it at once), OPTION_PROMPT (title).
 * Returns RESULT_OK with the chosen absolute path in RESULT_PATH; back returns RESULT_CANCELED.
 */
public class OpenVPNFileDialog extends AppCompatActivity {
    /**
     * Parallel to the adapter's labels: row i of the list is entries.get(i), so both must be
     * cleared and filled together and in the same order.
     */
    private List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Button select_btn;
    private File current_dir;
    /**
     * Null means no file is picked, so the select button returns current_dir instead.
     */
    private File selected;
    private String[] format_filter;
    private boolean can_select_dir;
    private boolean one_click_select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("OPTION_PROMPT"));
        // Absent when the caller sets no filter, and has_format then accepts every file.
        format_filter = intent.getStringArrayExtra("FORMAT_FILTER");
        can_select_dir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
        one_click_select = intent.getBooleanExtra("OPTION_ONE_CLICK_SELECT", false);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.file_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes entries directly, because open_dir adds each File and its
                // label in the same step.
                File file = entries.get(position);
                if (file.isDirectory()) {
                    open_dir(file);
                } else if (one_click_select) {
                    return_path(file);
                } else {
                    selected = file;
                    select_btn.setText(getString(R.string.choose) + " " + file.getName());
                    select_btn.setEnabled(true);
                }
            }
        });
        // Assigned before open_dir on the last line of onCreate, which calls setText and
        // setEnabled on it; opening a folder earlier would fail on a null button.
        select_btn = findViewById(R.id.file_select);
        select_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no file tapped, this returns the open folder. That can only be clicked when
                // can_select_dir enabled the button.
                return_path(selected != null ? selected : current_dir);
            }
        });

        String start = intent.getStringExtra("START_PATH");
        // With no START_PATH extra the dialog starts at the file system root.
        open_dir(new File(start != null ? start : "/"));
    }

    /**
     * Lists the parent folder as "..", then the folders, then the files with a FORMAT_FILTER
     * ending. A missing or unreadable folder lists nothing of its own.
     */
    private void open_dir(File dir) {
        current_dir = dir;
        selected = null;
        select_btn.setText(R.string.choose);
        // A new folder clears any earlier pick, so the button stays off unless folders may be
        // chosen.
        select_btn.setEnabled(can_select_dir);
        entries.clear();
        adapter.clear();
        // Only the root has no parent, so every other folder gets a ".." row. For example, a
        // folder whose parent is "/" still gets one.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        // listFiles() gives null for a missing or unreadable folder, so only the ".." row, if any,
        // remains.
        if (files == null)
            return;
        // Sorted by pathname, so both folders and files below appear in name order.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                entries.add(file);
                adapter.add(file.getName() + "/");
            }
        }
        // A second pass puts every matching file after all the folders.
        for (File file : files) {
            if (file.isFile() && has_format(file.getName())) {
                entries.add(file);
                adapter.add(file.getName());
            }
        }
    }

    private boolean has_format(String name) {
        if (format_filter == null)
            return true;
        for (String ending : format_filter) {
            // Both sides are lower-cased, so "HOME.OVPN" matches the ending ".ovpn".
            if (name.toLowerCase().endsWith(ending.toLowerCase()))
                return true;
        }
        return false;
    }

    private void return_path(File file) {
        // The absolute path is returned even if START_PATH was relative.
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
        finish();
    }
}
