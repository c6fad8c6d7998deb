/*
 * Shows the profile names found among bundled assets and app-private files, and lets the user pick
 * one, delete or rename it, or import a new .ovpn file. Tapping a row's button stores that name
 * under the "profile" preference and closes the screen. Delete and rename first ask for
 * confirmation, then send an intent to OpenVPNService and change profileList in place. The adapter
 * wraps that same list, so each change ends with notifyDataSetChanged. An import comes back
 * through onActivityResult, is merged and checked with the OpenVPN client API, written to private
 * storage, and then the whole list is rebuilt.
 */
package net.soldemex.openvpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.openvpn.openvpn.ClientAPI_Config;
import net.openvpn.openvpn.ClientAPI_MergeConfig;
import net.openvpn.openvpn.ClientAPI_OpenVPNClient;

public class ProfileListActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    String TAG = "线路选择";
    ListView listView;
    LinearLayout no_data;
    Button install_btn;
    AppListAdapter adapter;
    private PrefUtil prefs;
    /**
     * This list is shared with the adapter, so every add, remove, rename or clear here must be
     * followed by notifyDataSetChanged before the ListView redraws.
     */
    private List<Profile> profileList = new ArrayList<>();

    /**
     * Holds only the display name, which is a profile file name with its last five characters, the
     * .ovpn extension, cut off. For example, home.ovpn is listed as home.
     */
    class Profile{
        private String name;
        Profile(String str){
            name=str;
        }
        String get_name(){
            return name;
        }
    }

    /**
     * Lets the activity decide what a row button does; it receives the clicked button, whose tag
     * holds that row's Profile.
     */
    public interface Callback {
        void list_onclick(View v);
    }

    public class AppListAdapter extends ArrayAdapter<Profile> implements View.OnClickListener {
        private int resId;
        private Callback mCallback;

        public AppListAdapter(Context context,int viewResId , List<Profile> objects , Callback cb) {
            super(context, viewResId, objects);
            resId=viewResId;
            mCallback = cb;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Profile list_item=getItem(position);
            View view;
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is offered, and its two child lookups
            // are cached in the view's tag so later binds skip findViewById.
            if(convertView==null){
                view= LayoutInflater.from(getContext()).inflate(resId,parent,false);
                viewHolder=new ViewHolder();
                viewHolder.profilename=view.findViewById(R.id.profile_name);
                viewHolder.selectBtn=view.findViewById(R.id.profile_install_btn);
                view.setTag(viewHolder);
            }else{
                view=convertView;
                viewHolder=(ViewHolder) view.getTag();
            }

            viewHolder.profilename.setText(list_item.get_name());
            // The tag is reset on every bind because recycled rows move between positions; the
            // callback reads it to learn which profile was chosen.
            viewHolder.selectBtn.setTag(list_item);
            viewHolder.selectBtn.setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.profile_install_btn){
                mCallback.list_onclick(v);
            }
        }

        public class ViewHolder{
            TextView profilename;
            Button selectBtn;
        }
    }

    private void initView(){
        listView = findViewById(R.id.profile_list_view);
        no_data = findViewById(R.id.no_data);
        // This runs before any adapter is set, so the list has no rows yet and this id resolves to
        // the activity layout's own button rather than a row button that shares the id.
        install_btn = findViewById(R.id.profile_install_btn);
        install_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileListActivity.this, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.url_line));
                startActivity(intent);
            }
        });
    }

    /**
     * position indexes profileList and is used again when the dialog is confirmed.
     */
    private void launch_rename_profile_dialog(final int position)
    {
        final String orig_prof_name = profileList.get(position).get_name();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.rename_profile_dialog, null);

        final EditText name_field = layout.findViewById(R.id.rename_profile_name);
        name_field.setText(orig_prof_name);
        // The old name is preselected so that typing replaces it outright.
        name_field.selectAll();

        DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // rename the profile
                        submitRenameProfileIntent(orig_prof_name, name_field.getText().toString());
                        //更新数据
                        profileList.get(position).name=name_field.getText().toString();
                        // The name is changed in place on the existing Profile instead of
                        // reloading from storage, so only the adapter needs notifying.
                        adapter.notifyDataSetChanged();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel, do nothing
                        break;
                }
            }
        };

        new AlertDialog.Builder(this).setTitle(R.string.rename_profile_title)
                .setView(layout)
                .setPositiveButton(R.string.rename_profile_yes, dl)
                .setNegativeButton(R.string.rename_profile_cancel, dl)
                .show();
    }

    private void raise_file_selection_dialog(final int requestCode, final int title_rc)
    {
        // Asks OpenVPNFileDialog to start in /sdcard, allow files only, and show only names ending
        // in .ovpn.
        Intent i = new Intent(this, OpenVPNFileDialog.class)
                .putExtra("START_PATH", "/sdcard")
                .putExtra("CAN_SELECT_DIR", false)
                .putExtra("SELECTION_MODE", 1)
                .putExtra("OPTION_ONE_CLICK_SELECT", false)
                .putExtra("FORMAT_FILTER", new String[] {".ovpn"})
                .putExtra("OPTION_PROMPT", resString(title_rc));
        // The chosen path returns to onActivityResult as the RESULT_PATH extra under this
        // requestCode.
        startActivityForResult(i, requestCode);
    }

    private String resString(int rc){
        return getResources().getString(rc);
    }

    /**
     * Only the profile name and the DELETE_PROFILE action are sent; OpenVPNService performs the
     * removal itself.
     */
    private void submitDeleteProfileIntent(String profile) {
        Intent n = new Intent(this, OpenVPNService.class)
                .setAction("net.soldemex.openvpn.DELETE_PROFILE")
                .putExtra("net.soldemex.openvpn.PROFILE", profile);
        startService(n);
    }

    private void submitDeleteProfileIntentWithConfirm(int position) {
        // user must confirm before deleting profile
        final int pos = position;
        DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // perform the delete
                        submitDeleteProfileIntent(profileList.get(pos).get_name());
                        //更新数据
                        profileList.remove(pos);
                        adapter.notifyDataSetChanged();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel, do nothing
                        break;
                }
            }
        };

        new AlertDialog.Builder(this).setTitle(R.string.delete_profile_confirm_title)
                .setMessage(profileList.get(position).get_name())
                .setPositiveButton(R.string.delete_profile_confirm_yes, dl)
                .setNegativeButton(R.string.delete_profile_confirm_cancel, dl)
                .show();
    }

    /**
     * Sends both names to OpenVPNService; the in-memory list is updated separately by the rename
     * dialog.
     */
    private void submitRenameProfileIntent(String old_name, String new_name) {
        Intent n = new Intent(this, OpenVPNService.class)
                .setAction("net.soldemex.openvpn.RENAME_PROFILE")
                .putExtra("net.soldemex.openvpn.PROFILE", old_name)
                .putExtra("net.soldemex.openvpn.NEW_PROFILE", new_name);
        startService(n);
    }


    /**
     * Appends to profileList without clearing it, with bundled names first and imported ones
     * after, so any reload must clear the list first.
     */
    public void initData(){
        ArrayList<String> profList = new ProfileUtil(this).get_profile_list();
        for (int i=0; i<profList.size(); i++) {
            Profile p = new Profile(profList.get(i));
            profileList.add(p);
        }

        // When there are no profiles, the list is hidden and the no_data view is shown instead.
        if( profileList.size()==0 ){
            listView.setVisibility(View.GONE);
            no_data.setVisibility(View.VISIBLE);
        }else{
            no_data.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Log.d(TAG, String.format("CLI: onActivityResult request=%d result=%d", request, result));

        switch (request) {
            // Code 0 is the one the import menu item passes; the path is read only if the file
            // dialog returned RESULT_OK.
            case 0: // Choose File to Import
                if (result == RESULT_OK) {

                    String fn = data.getStringExtra("RESULT_PATH");
                    Log.d(TAG, String.format("CLI: IMPORT_PROFILE: %s", fn));
                    submitImportProfileViaPathIntent(fn);
                }
        }
    }

    //配置列表长按事件
    @Override
    public boolean onContextItemSelected(MenuItem item){
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Since the adapter is built directly on profileList, this row position is also the index
        // into profileList.
        int pos=info.position;

        switch (item.getItemId()) {
            // These case values are the item ids given in onCreateContextMenu.
            case 0:
               submitDeleteProfileIntentWithConfirm(pos);
               break;
            case 1:
                launch_rename_profile_dialog(pos);
                break;
        }
        // Item 2, cancel, matches no case and only reaches the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //create preferences object
        prefs = new PrefUtil(PreferenceManager
                .getDefaultSharedPreferences(this));

        //初始化界面
        initView();
        //获取配置文件列表
        initData();

        // The adapter is created after initData, so it starts with the loaded names. It wraps
        // profileList itself, not a copy.
        adapter = new AppListAdapter(this, R.layout.profile_list_item, profileList,
                new Callback() {
            @Override
            public void list_onclick(View v) {
                Profile p=(Profile)v.getTag();
                // Saves the chosen name under the "profile" key and closes the screen, returning
                // to the caller.
                prefs.set_string("profile", p.get_name());
                finish();
            }
        });
        listView.setAdapter(adapter);

        // Long-pressing a row then builds the menu in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The second argument of each add is the item id that onContextItemSelected switches on.
        menu.setHeaderTitle("请选择：");
        menu.add(0, 0, 0, R.string.profile_context_menu_delete);
        menu.add(0, 1, 0, R.string.profile_context_menu_rename);
        menu.add(0, 2, 0, R.string.profile_context_cancel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerForContextMenu in onCreate.
        unregisterForContextMenu(listView);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns false, so no click is reported as handled here; toolbar items reach
        // onOptionsItemSelected because the toolbar is the support action bar.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case R.id.import_profile:
                // Request code 0 is the value onActivityResult checks for an import.
                raise_file_selection_dialog(0, R.string.select_profile);
                break;

            case R.id.install_profile:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.url_line));
                startActivity(intent);
                break;
            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void submitImportProfileViaPathIntent(String path)
    {
        // Merges the file at path into a single profile text plus a base name.
        ClientAPI_MergeConfig mc = ClientAPI_OpenVPNClient.merge_config_static(path, true);

        // The status is prefixed before comparing, so only a status of MERGE_SUCCESS proceeds; any
        // other status ends the import with no message.
        String err = "PROFILE_" + mc.getStatus();
        if (err.equals("PROFILE_MERGE_SUCCESS")) {
            String profile_content = mc.getProfileContent();
            String original_basename = mc.getBasename();

            // Is this a well-formed OpenVPN config?
            ClientAPI_Config cc = new ClientAPI_Config();
            cc.setContent(profile_content);

            // A config that fails evaluation is dropped without being written or reported.
            if (ClientAPI_OpenVPNClient.eval_config_static(cc).getError()) {
                // Config file is not well formed
                return;
            } else {
                // store the file on filesystem
                try {
                    // The file is stored under the merged base name. It is listed later only if
                    // that name ends in .ovpn or .OVPN.
                    FileUtil.writeFileAppPrivate(ProfileListActivity.this, original_basename, profile_content);

                    //更新数据
                    profileList.clear();
                    // The list is cleared first because initData appends, and re-reading storage
                    // picks up the new file.
                    this.initData();
                    adapter.notifyDataSetChanged();
                } catch (IOException e) {
                    // Write failed
                }
            }
        }
    }

    /**
     * Runs ten one-second steps on a background thread, publishing 10, 20 and so on up to 100 as
     * progress, and logs each callback. It ends with "Task executed", or "Task cancelled" if
     * cancellation is noticed.
     */
    private class MyTask extends AsyncTask<Void,Integer,String> {

        private static final String TAG = "MyTask";

        //onPreExecute方法用于在执行后台任务前做一些UI操作
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "onPreExecute");
        }

        //doInBackground方法内部执行后台任务,不可在此方法内修改UI
        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground");
            synchronized (this) {
                for (int counter = 1; counter <= 10; counter++) {
                    try {
                        Thread.sleep(1000);
                        publishProgress(counter*10);

                        // Cancellation is checked only after each sleep and publish, so it takes
                        // effect up to about a second after the request.
                        if (isCancelled()) {
                            return "Task cancelled";
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return "Task executed";
        }

        //onProgressUpdate方法用于更新进度信息
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "onProgressUpdate");
        }

        //onPostExecute方法用于在执行完后台任务后更新UI,显示结果
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, result);
            Log.d(TAG, "onPostExecute");
        }

        //onCancelled方法用于在取消执行中的任务时更改UI
        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            Log.d(TAG, result);
            Log.d(TAG, "onCancelled");
        }
    }

}
