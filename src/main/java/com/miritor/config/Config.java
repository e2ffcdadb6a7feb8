/*
 * Shows a settings screen listing seven menu rows. Tapping a row opens the activity at the same
 * index, using the position stored as the row's tag. The orientation row has a button instead,
 * which opens a single-choice dialog whose choice is saved in the config database. The version row
 * shows the app version as its description. A child's result of 9 closes this screen with that
 * same result.
 */
package com.miritor.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;

public class Config extends AFdrActivity {

    /**
     * Read from the database in onCreate, with Auto as the fallback; replaced by each dialog
     * choice.
     */
    FdrConfig.Orientation direction = null;

    AlertDialog.Builder builder = null;
    /**
     * Created by the first button tap and reused after that.
     */
    AlertDialog direction_pop = null;
    ListView list = null;

    /**
     * Indexes must line up with arrDesc and with arrClass in menu_click; index 1 is the
     * orientation row, index 6 is the version row.
     */
    String[] arrMenu = new String[]{
            "알림설정",
            "화면전환",
            "암호잠금",
            "차단친구 관리",
            "개인정보 보호정책",
            "계정탈퇴",
            "버전정보"
    };

    /**
     * An empty entry hides the description; only index 6 is filled, in onCreate.
     */
    String[] arrDesc = new String[]{"",
            "",
            "",
            "",
            "",
            "",
            "" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_config);

        builder = new AlertDialog.Builder(this);

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String val = FdrConfig.getValue(db, FdrConfig.ConfigKey.Orientation);
            direction = FdrConfig.Orientation.valueOf(val);

        } catch (Exception ex) {
            direction = FdrConfig.Orientation.Auto;
            FdrUtil.log(ex.getMessage());
        }

        builder.setTitle("화면전환");
        // The checked item is direction.value(), and clicks map back through valueOf(int), so the
        // order of R.array.orientations must match the enum's values.
        builder.setSingleChoiceItems(R.array.orientations,
                direction.value(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int item) {

                        direction = FdrConfig.Orientation.valueOf(item);

                        SQLiteDatabase db = getWritableDatabase();
                        // Stored by name so that onCreate can read it back with valueOf(String).
                        FdrConfig.setValue(db, FdrConfig.ConfigKey.Orientation, direction.name());

                        direction_pop.dismiss();
                    }
                }
        );

        try {
            // On failure, the version row simply shows no description.
            arrDesc[6] = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (Exception e) {
        }

        list = (ListView) findViewById(R.id.config_config_list);
        list.setDividerHeight(1);
        // The adapter is set after arrDesc[6] is filled, since getView reads it.
        list.setAdapter(new ListAdapter(this, R.layout.config_config_list));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Result 9 from any child is passed up and closes this screen; other results are ignored.
        if (result == 9) {
            setResult(result);
            finish();
        }
    }

    class ListAdapter extends BaseAdapter {
        Context context = null;
        int layout = 0;
        LayoutInflater linflater = null;

        public ListAdapter(Context context, int layout) {
            this.context = context;
            this.layout = layout;

            linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrMenu.length;
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }

        @Override
        public String getItem(int idx) {
            return arrMenu[idx];
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            try {
                if (v == null) {
                    v = linflater.inflate(layout, parent, false);
                }

                // Set on every bind, including recycled views, because menu_click reads the
                // position from the tag.
                v.setTag(pos);

                TextView text = (TextView) v.findViewById(R.id.config_config_text);
                TextView desc = (TextView) v.findViewById(R.id.config_config_desc);
                Button icon = (Button) v.findViewById(R.id.config_config_icon);

                text.setText(getItem(pos));

                if (pos == 1) {
                    icon.setVisibility(View.VISIBLE);

                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog is created once by builder.show() and shown again on
                            // later taps.
                            if (direction_pop != null) direction_pop.show();
                            else {
                                direction_pop = builder.show();
                            }
                        }
                    });
                } else {
                    icon.setVisibility(View.GONE);
                    v.setOnClickListener(menu_click);
                }

                if (!FdrUtil.isNullOrEmpty(arrDesc[pos])) {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(arrDesc[pos]);
                } else desc.setVisibility(View.GONE);

            } catch (Exception ex) {
                // On failure, the view is returned filled only as far as binding got.
                log(".ListAdapter.getView : ", ex);
            }

            return v;
        }
    }

    View.OnClickListener menu_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Indexed by the row tag, in the same order as arrMenu.
            Class[] arrClass = new Class[]{
                    ConfigAlert.class,
                    ConfigOrientation.class,
                    ConfigPassword.class,
                    ConfigFriends.class,
                    ConfigPrivacyPolicy.class,
                    ConfigAccount.class,
                    ConfigVersion.class
            };

            // The tag holds the Integer position set in getView.
            int tag_pos = Integer.parseInt(v.getTag().toString());

            list.setItemChecked(tag_pos, true);
            Intent intent = new Intent(Config.this, arrClass[tag_pos]);
            startActivityForResult(intent, 0);
        }
    };

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1122:
                    SesData obj = (SesData) msg.obj;
                    break;
            }
        }
    };

}
