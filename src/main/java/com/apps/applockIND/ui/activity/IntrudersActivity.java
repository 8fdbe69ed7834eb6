/*
 * Shows the saved intruder entries from IntruderAdapter in a grid whose column count follows
 * screen size and orientation, and lets the user delete them all after a confirmation dialog.
 * onCreate and onConfigurationChanged each build a GridLayoutManager in which items of view type 2
 * take one cell and every other item spans the whole row. Opening the screen calls
 * AppSettings.updateIntruderCount(false). The delete menu item is shown only while the adapter
 * reports at least one intruder.
 */
package com.apps.applockIND.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.ui.adapter.IntruderAdapter;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class IntrudersActivity extends AppExitActivity {
    private RecyclerView recyclerView;
    private IntruderAdapter adapter;

    /**
     * Formats an epoch-millisecond time as weekday, day, month, year and 12-hour time with an
     * AM/PM marker. Locale.ENGLISH keeps the text the same on every device language. A new
     * formatter is built on each call.
     */
    public static String formatDate(long time) {
        return new SimpleDateFormat("EEE,dd MMM yyyy hh:mm a", Locale.ENGLISH).format(time);
    }

    /**
     * Like formatDate, but it gives only the 12-hour time and AM/PM marker, and the leading space
     * in the pattern stays in the output.
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat(" hh:mm a", Locale.ENGLISH).format(time);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The grid is rebuilt because the column count depends on orientation; without this the
        // old count would stay after rotation. Example: a normal-size screen turned to landscape
        // goes from 1 column to 2.
        final int columns = columnCount(this, newConfig.orientation);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 2 fill one cell, and every other type spans all columns, so
                // it sits alone on its row.
                if (adapter.getItemViewType(position) == 2) {
                    return 1;
                } else {
                    return columns;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerIntruders);
        adapter = new IntruderAdapter(this);
        // Taken from the current configuration, since no configuration change has been delivered
        // on first creation.
        final int columns = columnCount(this, getResources().getConfiguration().orientation);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == 2) {
                    return 1;
                } else {
                    return columns;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        // Runs on every onCreate, so each opening of the screen makes this call with false.
        AppSettings.updateIntruderCount(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Delete asks for confirmation first; only the Yes button has a listener, so No just
        // closes the dialog.
        if (id == R.id.menu_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
            builder.setMessage(R.string.delete_intruders);
            builder.setPositiveButton(R.string.btn_yes, new IntrudersActivity.DeleteClickListener());
            builder.setNegativeButton(R.string.btn_no, null);
            builder.create().show();
            return true;
        } else if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            androidx.core.app.ActivityCompat.finishAfterTransition(this);
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The count is read each time the menu is prepared, so delete is visible only while the
        // adapter reports more than zero. If the menu has no delete item, the superclass result is
        // returned.
        int count = adapter.intruderCount();
        MenuItem menuItem = menu.findItem(R.id.menu_delete);
        if (menuItem == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        menuItem.setVisible(count > 0);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Large screens get one more column, landscape gets one more column.
    private static int columnCount(Context context, int orientation) {
        // The mask keeps the screen-size bits. A large screen in landscape gets 3 columns
        // and a normal screen in portrait gets 1.
        int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise with screen size, so both large and extra-large screens take
        // this branch; any orientation other than landscape falls to the default case.
        if (layout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE: {
                    return 3;
                }
                default: {
                    return 2;
                }
            }
        }
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                return 2;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * Listener for the dialog's Yes button; as an inner class it reaches the activity's adapter
     * and clears every entry.
     */
    class DeleteClickListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            adapter.clearAll();
        }
    }
}
