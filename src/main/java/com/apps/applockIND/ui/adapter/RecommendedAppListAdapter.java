/*
 * Lists recommended apps as checkbox rows for picking which apps to lock. The constructor loads
 * the apps off the UI thread through LoadAppsTask, and its posted runnable adds them to the list
 * on the UI thread. Each app's locked flag is its selection state. Checkbox changes and selectAll
 * update that flag and the activity's lock button text; checkbox changes also refresh the
 * select-all control. applyLocks turns the selection into a semicolon-separated package string,
 * saves it and, 500 ms later, broadcasts that the app list changed.
 */
package com.apps.applockIND.ui.adapter;

import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.ImageLoader;
import com.apps.applockIND.model.LockedAppItem;
import com.apps.applockIND.ui.activity.WelcomeActivity;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecommendedAppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filled only by the load task on the UI thread; each item's locked flag is what the checkbox
     * shows.
     */
    private final List<LockedAppItem> apps;
    private ExecutorService executor;
    private WelcomeActivity activity;
    private LayoutInflater inflater;

    public RecommendedAppListAdapter(WelcomeActivity activity) {
        this.apps = new ArrayList<>();
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        ImageLoader.init(this.activity);
        loadApps();
    }

    /**
     * True when every app is locked, and also for an empty list.
     */
    private boolean allSelected() {
        boolean all = true;
        for (LockedAppItem app : this.apps) {
            if (!app.isLocked()) {
                all = false;
                break;
            }
        }
        return all;
    }

    /**
     * False for an empty list; stops at the first locked app.
     */
    private boolean anySelected() {
        boolean any = false;
        for (LockedAppItem app : this.apps) {
            if (app.isLocked()) {
                any = true;
                break;
            }
        }
        return any;
    }

    private void loadApps() {
        // Cleared first, so the rows come only from the new load.
        this.apps.clear();
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.submit(new LoadAppsTask());
        // The thread ends once the load has run.
        this.executor.shutdown();
    }

    /**
     * Resets the icon to the launcher image so a recycled row doesn't keep the previous app's
     * icon.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        if (viewHolder instanceof AppViewHolder) {
            ((AppViewHolder) viewHolder).icon.setImageResource(R.mipmap.ic_launcher);
        }
    }

    /**
     * Sets every app's flag, labels the button btn_lock when selecting and btn_finish when
     * clearing, then redraws all rows so the checkboxes match.
     */
    public void selectAll(boolean select) {
        Iterator<LockedAppItem> it = this.apps.iterator();
        while (it.hasNext()) {
            it.next().setLocked(select);
        }
        ((Button) this.activity.findViewById(R.id.btn_lock)).setText(select ? R.string.btn_lock : R.string.btn_finish);
        notifyDataSetChanged();
    }

    public LockedAppItem getApp(int position) {
        return this.apps.get(position);
    }

    public void applyLocks() {
        // With nothing selected, nothing is saved and no broadcast is sent.
        if (anySelected()) {
            // Each selected package name is appended in list order and followed by a semicolon,
            // e.g. a.b and c.d selected give a.b;c.d;
            String packages = "";
            for (LockedAppItem lockedAppItem : this.apps) {
                if (lockedAppItem.isLocked()) {
                    // Locking the downloads UI also locks the documents UI
                    if (lockedAppItem.getPackageName().equals("com.android.providers.downloads.ui")) {
                        // The documents UI name goes just before the downloads UI name, giving
                        // com.android.documentsui;com.android.providers.downloads.ui;
                        packages = (packages + "com.android.documentsui") + ";";
                    }
                    packages = (packages + lockedAppItem.getPackageName()) + ";";
                }
            }
            AppSettings.saveAppList(this.activity, packages);
            // The handler uses the calling thread's looper, so the broadcast is sent 500 ms after
            // the save on that thread.
            new Handler().postDelayed(new AppListUpdatedRunnable(), 500);
        }
    }


    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is the same kind; onCreateViewHolder ignores the type.
        return 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof AppViewHolder) {
            AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
            appViewHolder.nameText.setText(getApp(position).getLabel());
            appViewHolder.descText.setText(getApp(position).getSubtitleRes());
            final CheckBox checkBox = appViewHolder.checkBox;
            final LockedAppItem app = getApp(position);
            // The old listener is detached before setChecked; otherwise setting a recycled
            // checkbox would fire the listener bound to its previous app.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(app.isLocked());
            ImageLoader.getInstance().displayImage(app.getPackageName(), app.getTitle(), appViewHolder.icon);
            // Tapping anywhere on the row toggles the checkbox, which runs the change listener
            // below.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Acts only on a real change; position is the bound position, so this is the
                    // same entry as app.
                    if (app.isLocked() != isChecked) {
                        RecommendedAppListAdapter.this.apps.get(position).setLocked(isChecked);
                        ((Button) RecommendedAppListAdapter.this.activity.findViewById(R.id.btn_lock)).setText((isChecked || RecommendedAppListAdapter.this.anySelected()) ? R.string.btn_lock : R.string.btn_finish);
                        // The select-all control follows the new state, e.g. checking the last
                        // unchecked app passes true.
                        RecommendedAppListAdapter.this.activity.setupSelectAll(RecommendedAppListAdapter.this, RecommendedAppListAdapter.this.allSelected());
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new AppViewHolder(this.inflater.inflate(R.layout.adapter_item_app, viewGroup, false));
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {

        private final CheckBox checkBox;
        final AppCompatImageView icon;
        private final TextView descText;
        private final TextView nameText;

        public AppViewHolder(View view) {
            super(view);
            this.checkBox = (CheckBox) view.findViewById(R.id.switch_app);
            this.icon = (AppCompatImageView) view.findViewById(R.id.image_icon);
            this.nameText = (TextView) view.findViewById(R.id.tv_name);
            this.descText = (TextView) view.findViewById(R.id.tv_desc);
            // The hexagon background is set once per holder, not on each bind.
            this.icon.setBackgroundDrawable(VectorDrawableCompat.create(view.getResources(), R.drawable.ic_hexagone_app, null));
        }
    }

    class AppListUpdatedRunnable implements Runnable {

        AppListUpdatedRunnable() {
        }

        public void run() {
            // setPackage limits the broadcast to receivers in this app's own package.
            RecommendedAppListAdapter.this.activity.sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(RecommendedAppListAdapter.this.activity.getPackageName()));
        }
    }

    class LoadAppsTask implements Runnable {
        private List<LockedAppItem> recommendedApps;

        class OnAppsLoaded implements Runnable {

            OnAppsLoaded() {
            }

            public void run() {
                RecommendedAppListAdapter.this.apps.addAll(LoadAppsTask.this.recommendedApps);
                RecommendedAppListAdapter.this.notifyDataSetChanged();
            }
        }



        LoadAppsTask() {
        }

        /**
         * Loads off the UI thread. The rows are added and the adapter notified on the UI thread,
         * only while the activity is still alive.
         */
        public void run() {
            this.recommendedApps = AppList.getInstance().getRecommendedApps(RecommendedAppListAdapter.this.activity);
            if (RecommendedAppListAdapter.this.activity != null && !RecommendedAppListAdapter.this.activity.isFinishing()) {
                RecommendedAppListAdapter.this.activity.runOnUiThread(new OnAppsLoaded());
            }
        }
    }
}
