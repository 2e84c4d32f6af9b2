/*
 * Manages a user-editable list of short phrases, shown in a PullToRefreshListView whose last row
 * is an "add" entry. Three copies are kept in step: list holds the row texts, commons holds the
 * Common objects, and FinalDb holds the table. Defaults are seeded on the first run, and the table
 * is loaded on later runs. Tapping the last row adds a phrase, a long press edits one, a swipe
 * places and slides in a delete button over the row, and defaultList restores the defaults. Index
 * i in list matches index i in commons for every phrase row.
 */
package cn.veltavik.forum.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.bean.Common;
import cn.veltavik.forum.utils.AnimationController;
import cn.veltavik.forum.widget.PullToRefreshBase;
import cn.veltavik.forum.widget.PullToRefreshListView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * The AlertDialog.Builder constructor that takes a theme argument needs API 11, which is why
 * NewApi is suppressed.
 */
@SuppressLint("NewApi")
public class CommonActivity extends Activity {

    private ListView listView;
    private View child;
    private View delbtn;
    private View mask;
    private ArrayAdapter<String> adapter;
    private int downX, downY;
    /**
     * Row texts shown by the ArrayAdapter. After onCreate, list holds one entry per Common
     * followed by the add-row text, so it stays one longer than commons.
     */
    ArrayList<String> list = new ArrayList<String>();
    /**
     * Common records in row order; the add row has no entry here.
     */
    List<Common> commons = new ArrayList<Common>();
    private PullToRefreshListView plistView;
    Rect rect = new Rect();
    int postion = 0;

    @Override
    protected void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(this, "common");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd(); //放在每一个onPause的最后一行
    }

    /**
     * top, itemHeight and btnheight are read on the first swipe and then cached; 0 means not read
     * yet.
     */
    int top;
    boolean flag = true;
    private int screenwidth = 0;
    private int itemHeight = 0;
    private int btnheight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is opened first because the seeding block below reads and writes it.
        db = FinalDb.create(this);
        setContentView(R.layout.common_layout);
        delbtn = findViewById(R.id.del);
        // Screen width in pixels, used to place the delete button measured from the right edge.
        screenwidth = this.getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();
        mask = findViewById(R.id.del_layout);
        // Tapping the mask dismisses the delete button without deleting anything.
        mask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mask.setVisibility(View.GONE);
                delbtn.setVisibility(View.GONE);
            }
        });
        mask.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, keeps the button laid out, so the first swipe can read its
        // window position and height.
        delbtn.setVisibility(View.INVISIBLE);
        delbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // delindex is -1 until a swipe, so clicks before that do nothing. It counts from
                // the first visible row and is turned into an adapter position. For example, with
                // first visible row 3 and swiped child 2, entry 5 is removed from list, commons
                // and the database together.
                if (delindex != -1) {
                    int index = delindex + listView.getFirstVisiblePosition();
                    list.remove(index);
                    Common c = commons.remove(index);
                    db.delete(c);
                    adapter.notifyDataSetChanged();
                    delbtn.setVisibility(View.GONE);
                    mask.setVisibility(View.GONE);
                }
            }
        });
        // "first" is true until the seeding block runs, after which every launch loads from the
        // table instead.
        SharedPreferences preferences = getSharedPreferences("commondb", MODE_PRIVATE);
        boolean first = preferences.getBoolean("first", true);

        // The six defaults go into commons first. Any rows already in the table are then deleted
        // and appended after them, and every entry is saved again. The table ends up with the
        // defaults followed by the earlier phrases, and list is rebuilt from commons in that same
        // order.
        if (first) {
            //默认常用语
            commons.clear();
            list.add("顶一下");
            list.add("小手一抖，栗米到手...");
            list.add("楼主美文欣赏了!");
            list.add("留名，带帖子养肥再看！");
            list.add("图文并茂，嬉笑怒骂，领教了！");
            list.add("美文，欣赏了！");
            for (String msg : list) {
                Common common = new Common();
                common.setTitile(msg);
                commons.add(common);
            }

            List<Common> res = db.findAll(Common.class);
            for (Common c : res) {
                db.delete(c);
            }
            commons.addAll(res);

            if (commons != null) {
                list.clear();
                for (Common common : commons) {
                    list.add(common.getTitile());
                    db.save(common);
                }
            }
            preferences.edit().putBoolean("first", false).commit();
        } else {
            // Later runs take the table as it is and rebuild list from it, so the indexes line up.
            commons.clear();
            commons = db.findAll(Common.class);
            if (commons != null) {
                list.clear();
                for (Common common : commons) {
                    list.add(common.getTitile());
                }
            }
        }


        plistView = (PullToRefreshListView) findViewById(R.id.list);
        listView = plistView.getRefreshableView();
        plistView.getHeader().setVisibility(View.INVISIBLE);
        //listview 滑动一个独立的view展示删除提示图标
        plistView.setOnSwipListener(new PullToRefreshBase.OnSwipListener() {

            @Override
            public void onSwip(int postion) {
                // Swiping the same row again while the button shows hides the button, so the swipe
                // acts as a toggle.
                if (postion == delindex) {
                    if (delbtn.isShown()) {
                        delbtn.setVisibility(View.GONE);
                        mask.setVisibility(View.GONE);
                        return;
                    }
                }
                // Walks the visible children; reaching the add row ends the search, so a swipe on
                // or past that row shows no button.
                for (int i = 0; i < listView.getCount(); i++) {
                    final View child = listView.getChildAt(i);
                    if ((listView.getFirstVisiblePosition() + i) == adapter.getCount() - 1)
                        return;
                    if (i == postion) {
                        // The button's own window y is read once. Later margins are offsets from
                        // it, which turns a child's window y into a margin inside the button's
                        // parent.
                        if (top == 0) {
                            int[] loc = new int[2];
                            delbtn.getLocationInWindow(loc);
                            top = loc[1];
                        }
                        if (itemHeight == 0) {
                            itemHeight = child.getHeight();
                        }
                        if (btnheight == 0) {
                            btnheight = delbtn.getHeight();
                        }
                        int[] location = new int[2];
                        child.getLocationInWindow(location);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) delbtn
                                .getLayoutParams();
                        // Aligns the button with the row and centres a 35dp height in it. For
                        // example, a child at y 400, top 200, itemHeight 120 and density 2 (35dp =
                        // 70px) give 200 + 25 = 225.
                        layoutParams.topMargin = location[1]
                                - top
                                + (itemHeight - dip2px(CommonActivity.this, 35)) / 2;
                        // Puts the button 70dp plus 20px from the right edge; with width 720 and
                        // density 2 that is 720 - 140 - 20 = 560.
                        layoutParams.leftMargin = screenwidth
                                - dip2px(CommonActivity.this, 70) - 20;
                        mask.setVisibility(View.VISIBLE);
                        delbtn.setLayoutParams(layoutParams);
                        // Stored for the delete click and for the toggle check at the top of
                        // onSwip.
                        delindex = postion;

                        new AnimationController().slideIn(delbtn, 500, 10);

                    }
                }

            }

        });
        listView.setLongClickable(true);
        // A long press opens an edit dialog; confirming writes the new text to the Common, to the
        // row text and to its database row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // position is already the list index; the add row has no phrase to edit.
                if (position == adapter.getCount() - 1)
                    return false;
                final int index = position;
                final Common common = commons.get(index);
                final EditText text = new EditText(CommonActivity.this);
                String msg = list.get(index);
                text.setText(msg);
                // The whole phrase is selected, so typing replaces it outright.
                text.setSelection(0, msg.length());
                editDialog = new AlertDialog.Builder(CommonActivity.this,
                        AlertDialog.THEME_HOLO_DARK).setTitle("修改")
                        .setView(text)
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                text.requestFocus();
                                String val = text.getText().toString();
                                common.setTitile(val);
                                list.set(index, val);
                                // update overwrites the row for this Common, which was loaded by
                                // findAll or stored by save.
                                db.update(common);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        }).setNeutralButton("取消", null).create();
                editDialog.show();
                return false;
            }

        });


        // The adapter wraps list itself, so changes to list appear after notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, R.layout.common_item, R.id.text, list);
        listView.setAdapter(adapter);
        // The add row is appended after the adapter is set and stays last; new phrases are
        // inserted before it.
        list.add("添加一条新的");
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // While the delete button shows, a tap only hides the button and leaves the mask
                // in place.
                if (delbtn.isShown()) {
                    delbtn.setVisibility(View.GONE);
                } else {
                    if (position == adapter.getCount() - 1) {
                        final EditText editText = new EditText(
                                CommonActivity.this);
                        alertDialog = new AlertDialog.Builder(
                                CommonActivity.this, AlertDialog.THEME_HOLO_DARK).setTitle("添加常用语")
                                .setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {//常用语
                                        // Empty text adds nothing. Otherwise the phrase is
                                        // inserted just before the add row (index list.size()-1)
                                        // and appended to commons, which keeps the positions
                                        // aligned.
                                        if (!editText.getText().toString().equals("")) {
                                            list.add(list.size() - 1,
                                                    editText.getText().toString());
                                            Common common = new Common();
                                            common.setTitile(editText.getText()
                                                    .toString());
                                            commons.add(common);
                                            //保存
                                            db.save(common);
                                            adapter.notifyDataSetChanged();
                                            alertDialog.dismiss();
                                        }
                                    }
                                }).setNegativeButton("取消", null).create();
                        alertDialog.show();
                    }
                }
            }
        });
    }

    private int delindex = -1;
    private AlertDialog alertDialog, editDialog;
    private FinalDb db;

    /**
     * Converts dp to pixels and rounds by adding 0.5 before truncating; for example, 35dp at
     * density 1.5 gives 52.5 + 0.5, which is 53.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Adapter that reads rows straight from commons. getView sets the text for every position
     * except the last, which keeps whatever text the inflated or recycled view already had.
     */
    class CommonAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CommonAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return commons.size();
        }

        @Override
        public Object getItem(int position) {
            return commons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (convertView != null) {
                v = convertView;
            } else {
                v = inflater.inflate(R.layout.common_item, null);
            }
            Common c = commons.get(position);
            if (position != getCount() - 1) {
                TextView textView = (TextView) v.findViewById(R.id.text);
                textView.setText(c.getTitile());
            }
            return v;
        }

    }

    /**
     * After confirmation, every stored phrase is deleted and list is refilled with the six
     * defaults plus the add-row text. commons is then rebuilt from list, and each default is saved
     * as a new row.
     */
    public void defaultList(View v) {

        AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setTitle("提示").setMessage("确定恢复默认？")
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        commons.clear();
                        // commons is reassigned to the table contents so that each row can be
                        // deleted by its id.
                        commons = db.findAll(Common.class);
                        for (Common common : commons) {
                            db.deleteById(Common.class, common.getId());
                        }
                        list.clear();
                        list.add("顶一下");
                        list.add("小手一抖，栗米到手...");
                        list.add("楼主美文欣赏了!");
                        list.add("留名，带帖子养肥再看！");
                        list.add("图文并茂，嬉笑怒骂，领教了！");
                        list.add("美文，欣赏了！");
                        list.add("添加一条新的");

                        commons.clear();
                        for (String msg : list) {
                            // The add-row text is a list entry only, never a Common, so it is
                            // skipped here.
                            if (msg.equals("添加一条新的")) {
                                continue;
                            }
                            Common common = new Common();
                            common.setTitile(msg);
                            commons.add(common);
                            db.save(common);
                        }
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
