/*
 * Backs the app-lock list screen. The adapter loads launchable apps off the UI thread, filters
 * them by label and lets each row's checkbox lock or unlock a package. allApps keeps the full
 * loaded list and apps the rows shown; LoadAppsTask fills both on the UI thread. Until then loaded
 * stays true, so one spinner row is shown. A tick updates the item and every shown row with the
 * same package. saveSelection then merges the shown rows into the stored ';'-separated list and
 * broadcasts ACTION_APPLIST_UPDATED half a second later. The "privacy_notification" row follows
 * notification-listener access and the notification-blocker setting instead of a package.
 */
package com.apps.applockIND.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.ImageLoader;
import com.apps.applockIND.model.LockedAppItem;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.ui.activity.MainActivity;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Every row from the last load, section headers included. The filter searches only this list,
     * so a filtered view can always be undone.
     */
    private final List<LockedAppItem> allApps = new ArrayList<>();
    /**
     * Rows on screen. getItemViewType, onBindViewHolder and the checkbox listeners all index this
     * list by adapter position.
     */
    private final List<LockedAppItem> apps = new ArrayList<>();
    private MainActivity activity;
    private ExecutorService executor;
    private LayoutInflater inflater;
    /**
     * True while a load is in progress: reload sets it and ShowLoadedRunnable clears it. While it
     * is true, every position is given the spinner row type.
     */
    private boolean loaded = true;

    /**
     * Holds one app row's views. The icon background is set once per holder, not on every bind.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox switchView;
        final AppCompatImageView icon;
        private final TextView nameView;
        private final TextView descView;

        public AppViewHolder(View view) {
            super(view);
            this.switchView = (CheckBox) view.findViewById(R.id.switch_app);
            this.icon = (AppCompatImageView) view.findViewById(R.id.image_icon);
            this.nameView = (TextView) view.findViewById(R.id.tv_name);
            this.descView = (TextView) view.findViewById(R.id.tv_desc);
            this.icon.setBackgroundDrawable(VectorDrawableCompat.create(view.getResources(), R.drawable.ic_hexagone_app, null));
            LinearLayout llAdViewBannerLL = (LinearLayout) view.findViewById(R.id.llAdViewBanner);
        }
    }

    class AppFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread. An empty query returns allApps itself. Any other
            // query is lowercased in the default locale to match the lowercased labels in
            // filterApps.
            List<LockedAppItem> matches = constraint.length() == 0 ? AppListAdapter.this.allApps : AppListAdapter.this.filterApps(constraint.toString().toLowerCase(Locale.getDefault()));
            Filter.FilterResults filterResults = new Filter.FilterResults();
            filterResults.values = matches;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults filterResults) {
            // Runs on the UI thread. apps is rebuilt from the results, and null results leave it
            // empty, so the single empty row appears.
            AppListAdapter.this.apps.clear();
            if (!(filterResults == null || filterResults.values == null)) {
                AppListAdapter.this.apps.addAll((List) filterResults.values);
            }
            AppListAdapter.this.notifyDataSetChanged();
        }
    }

    class BroadcastUpdateRunnable implements Runnable {
        BroadcastUpdateRunnable() {
        }

        @Override
        public void run() {
            // Posted by saveSelection. The broadcast is limited to this package.
            AppListAdapter.this.activity.sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(AppListAdapter.this.activity.getPackageName()));
        }
    }

    /**
     * The single row used while loading or when nothing matches. onBindViewHolder chooses spinner
     * or text based on loaded.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Section title row, used for items whose package name is empty.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerTitle;

        public HeaderViewHolder(View view) {
            super(view);
            this.headerTitle = (TextView) view.findViewById(R.id.tv_divider);
        }
    }

    class LoadAppsTask implements Runnable {
        private List<LockedAppItem> launchableApps;

        LoadAppsTask() {
        }

        @Override
        public void run() {
            // Runs on the executor thread. Rows are added to the lists and published on the UI
            // thread only if the activity is still alive. Otherwise loaded stays true.
            this.launchableApps = AppList.getInstance().getLaunchableApps(AppListAdapter.this.activity);
            if (AppListAdapter.this.activity != null && !AppListAdapter.this.activity.isFinishing()) {
                AppListAdapter.this.activity.runOnUiThread(new ShowLoadedRunnable());
            }
        }

        class ShowLoadedRunnable implements Runnable {
            ShowLoadedRunnable() {
            }

            @Override
            public void run() {
                // Appends to the lists that reload emptied, so both start with the same rows,
                // headers included.
                AppListAdapter.this.apps.addAll(LoadAppsTask.this.launchableApps);
                AppListAdapter.this.allApps.addAll(LoadAppsTask.this.launchableApps);
                AppListAdapter.this.loaded = false;
                AppListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * The first load starts at once, so the list shows the spinner row until LoadAppsTask
     * publishes.
     */
    public AppListAdapter(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.inflater = mainActivity.getLayoutInflater();
        // Set up before any row is bound, because bound rows fetch icons through
        // ImageLoader.getInstance().
        ImageLoader.init(this.activity);
        reload();
    }

    private int appCount() {
        return this.apps.size();
    }

    private void openNotificationAccessSettings() {
        try {
            // The verify broadcast for the settings package goes out before the settings screen is
            // started. If a step fails, the rows are bound again, so the ticked box shows the
            // row's unchanged state.
            this.activity.sendBroadcast(new Intent("ACTION_APPLOCK_VERIFY_SUCCESS").putExtra("package", "com.android.settings").setPackage(this.activity.getPackageName()));
            // Request code 12 identifies this screen's result when it returns to the activity.
            this.activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 12);
            OverlayService.requestNotificationAccess(this.activity);
        } catch (Exception e) {
            notifyDataSetChanged();
        }
    }

    private void reload() {
        // The lists are emptied and loaded is set before the task is submitted, so rows bound in
        // the meantime show the spinner.
        this.loaded = true;
        this.apps.clear();
        this.allApps.clear();
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.submit(new LoadAppsTask());
        // The thread ends once the load has run.
        this.executor.shutdown();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.activity.getSystemService("connectivity");
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Checks the mobile network first, then Wi-Fi. Returns true if either is connected.
        if ((networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) || ((networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps rows whose lowercased label contains the already lowercased query; for example, "ma"
     * matches "Maps" and "Gmail". Rows with empty package names, the headers, are dropped, and
     * addSectionHeaders adds headers back around the matches. An empty result is returned as is,
     * so the adapter shows its empty row.
     */
    protected List<LockedAppItem> filterApps(String query) {
        ArrayList<LockedAppItem> matches = new ArrayList<>();
        for (LockedAppItem app : this.allApps) {
            if (app.getPackageName().length() != 0 && app.getLabel().toLowerCase(Locale.getDefault()).contains(query)) {
                matches.add(app);
            }
        }
        return matches.size() > 0 ? AppList.getInstance().addSectionHeaders(matches) : matches;
    }

    public LockedAppItem getApp(int position) {
        return this.apps.get(position);
    }

    /**
     * Marks every shown row carrying this package and returns their positions in apps. A size
     * above 1 tells the checkbox listener that several rows changed and all must be redrawn.
     */
    public List<Integer> setPackageChecked(String packageName, boolean locked) {
        ArrayList<Integer> positions = new ArrayList<>();
        int position = 0;
        for (LockedAppItem app : this.apps) {
            if (app.getPackageName().equals(packageName)) {
                positions.add(Integer.valueOf(position));
                app.setLocked(locked);
            }
            position++;
        }
        return positions;
    }

    public void togglePrivacyNotification(boolean followAccess) {
        LockedAppItem lockedAppItem;
        // Does nothing while a load is running, and nothing when the notifications row is not
        // among the shown rows, for example when the filter hid it.
        if (!this.loaded) {
            Iterator<LockedAppItem> it = this.apps.iterator();
            int position = 0;
            while (true) {
                if (it.hasNext()) {
                    lockedAppItem = it.next();
                    if (lockedAppItem.getPackageName().equals("privacy_notification")) {
                        break;
                    }
                    position++;
                } else {
                    lockedAppItem = null;
                    break;
                }
            }
            if (lockedAppItem != null) {
                boolean isNotificationListenerEnabled = AppList.isNotificationListenerEnabled(this.activity);
                // If followAccess is true, the row follows whether notification-listener access is
                // granted. If it is false, the row changes only when access and the stored setting
                // disagree, and then it is switched off.
                if (!followAccess) {
                    if (isNotificationListenerEnabled == AppSettings.isNotificationBlocker()) {
                        return;
                    }
                    // The two values differ by this point, so one of them is false and this always
                    // sets the new state to false.
                    if (!isNotificationListenerEnabled || !AppSettings.isNotificationBlocker()) {
                        isNotificationListenerEnabled = false;
                    }
                }
                // The new state goes into the item, the blocker setting and the stored list. Only
                // this row is redrawn.
                this.apps.get(position).setLocked(isNotificationListenerEnabled);
                AppSettings.setNotificationBlocker(isNotificationListenerEnabled);
                saveSelection();
                this.activity.showLockStateChange(lockedAppItem.getLabel(), isNotificationListenerEnabled);
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Starts from the stored list, so packages absent from the shown rows, such as rows hidden by
     * a filter, keep their state. Each shown row then adds or removes its package. For example,
     * stored "a;c;" with b ticked and c unticked saves "a;b;", sorted by the TreeSet.
     */
    public void saveSelection() {
        String[] stored = AppSettings.getAppList(this.activity).split(";");
        TreeSet<String> packages = new TreeSet<>();
        if (stored.length > 0) {
            packages.addAll(Arrays.asList(stored));
        }
        for (LockedAppItem app : this.apps) {
            // The downloads UI is locked and unlocked together with the documents UI
            if (app.isLocked()) {
                if (app.getPackageName().equals("com.android.providers.downloads.ui")) {
                    packages.add("com.android.documentsui");
                }
                packages.add(app.getPackageName());
            } else {
                if (app.getPackageName().equals("com.android.providers.downloads.ui")) {
                    packages.remove("com.android.documentsui");
                }
                packages.remove(app.getPackageName());
            }
        }
        String appList = "";
        Iterator<String> it = packages.iterator();
        while (it.hasNext()) {
            String packageName = it.next();
            // Blank names are not written, so each entry is a non-empty package name followed by
            // ';'.
            if (!packageName.isEmpty()) {
                appList = appList + packageName + ";";
            }
        }
        AppSettings.saveAppList(this.activity, appList);
        // The Handler posts on the calling thread's looper. The list is saved first, and the
        // broadcast goes out 500 ms later.
        new Handler().postDelayed(new BroadcastUpdateRunnable(), 500);
    }

    @Override
    public int getItemCount() {
        int appCount = appCount();
        // Never below 1: with no rows the single position holds the empty or spinner row. For
        // example, 0 apps gives 1 and 12 apps gives 12.
        return appCount == 0 ? 1 : appCount;
    }

    @Override
    public Filter getFilter() {
        return new AppFilter();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the empty or spinner row, type 2 a section header (empty package name) and
        // type 3 an app row.
        if (appCount() == 0 || this.loaded) {
            return 1;
        }
        if (getApp(position).getPackageName().length() == 0) {
            return 2;
        }
        return 3;
    }

    @Override
    @SuppressLint({"WrongConstant"})
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppViewHolder) {
            isNetworkConnected();
            final AppViewHolder appViewHolder = (AppViewHolder) holder;
            appViewHolder.nameView.setText(getApp(position).getLabel());
            appViewHolder.descView.setText(getApp(position).getSubtitleRes());
            CheckBox checkBox = appViewHolder.switchView;
            final LockedAppItem app = getApp(position);
            // The recycled box's old listener would otherwise fire for the previous row when
            // setChecked sets this row's state.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(app.isLocked());
            // The notifications row has a fixed icon. Other rows load their icon by package name
            // through ImageLoader.
            if (app.getPackageName().equals("privacy_notification")) {
                appViewHolder.icon.setImageResource(R.drawable.ic_notification_tint);
            } else {
                ImageLoader.getInstance().displayImage(app.getPackageName(), app.getTitle(), appViewHolder.icon);
            }
            appViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While hiding is on, the notifications row opens the hidden notifications;
                    // its switch still turns hiding off.
                    if (app.getPackageName().equals("privacy_notification") && app.isLocked()) {
                        AppListAdapter.this.activity.startActivity(new Intent(AppListAdapter.this.activity, com.apps.applockIND.ui.activity.NotificationActivity.class));
                        return;
                    }
                    // toggle fires the checked-change listener below, so tapping the row and
                    // tapping the box take the same path.
                    appViewHolder.switchView.toggle();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignores changes that match the item already, so only a real flip saves
                    // anything.
                    if (app.isLocked() != isChecked) {
                        if (app.getPackageName().equals("privacy_notification")) {
                            // A tick without listener access does not lock the row. The settings
                            // screen is opened instead, and the item keeps its state.
                            if (!AppList.isNotificationListenerEnabled(AppListAdapter.this.activity) && isChecked) {
                                AppListAdapter.this.openNotificationAccessSettings();
                                return;
                            }
                            // position is the one captured when this row was bound.
                            AppListAdapter.this.apps.get(position).setLocked(isChecked);
                            AppSettings.setNotificationBlocker(isChecked);
                        } else {
                            AppListAdapter.this.apps.get(position).setLocked(isChecked);
                            // When the package sits in more than one row, every row is redrawn and
                            // the method returns before showLockStateChange. A single match saves
                            // without a redraw.
                            if (AppListAdapter.this.setPackageChecked(AppListAdapter.this.apps.get(position).getPackageName(), isChecked).size() > 1) {
                                AppListAdapter.this.saveSelection();
                                AppListAdapter.this.notifyDataSetChanged();
                                return;
                            } else {
                                AppListAdapter.this.saveSelection();
                            }
                        }
                        AppListAdapter.this.activity.showLockStateChange(app.getLabel(), isChecked);
                    }
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).headerTitle.setText(getApp(position).getSubtitleRes());
        } else if (holder instanceof EmptyViewHolder) {
            // loaded true shows the spinner and hides the text. Otherwise the "no app" text is
            // shown and the spinner hidden.
            if (this.loaded) {
                holder.itemView.findViewById(R.id.tv_empty).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
                return;
            }
            holder.itemView.findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
            ((TextView) holder.itemView.findViewById(R.id.tv_empty)).setText(R.string.no_app);
            holder.itemView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 1 inflates the empty row, type 2 a header, and any other type an app row.
        if (viewType == 1) {
            return new EmptyViewHolder(this.inflater.inflate(R.layout.adapter_item_empty, viewGroup, false));
        } else if (viewType != 2) {
            return new AppViewHolder(this.inflater.inflate(R.layout.adapter_item_app, viewGroup, false));
        } else {
            return new HeaderViewHolder(this.inflater.inflate(R.layout.adapter_item_app_header, viewGroup, false));
        }
    }
}
