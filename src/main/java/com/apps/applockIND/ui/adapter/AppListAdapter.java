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

/**
 * List of launchable apps with section headers and lock switches. apps is what is shown, possibly
 * filtered. allApps is the full loaded list. A header row is an item with an empty package name.
 */
public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private final List<LockedAppItem> allApps = new ArrayList();
    private final List<LockedAppItem> apps = new ArrayList();
    private MainActivity activity;
    private ExecutorService executor;
    private LayoutInflater inflater;
    /**
     * True from reload() until the background load posts its result. While true, every row binds
     * as the loading placeholder.
     */
    private boolean loaded = true;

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
        protected Filter.FilterResults performFiltering(CharSequence charSequence) {
            // An empty query restores the full list. publishResults copies it into apps, so the
            // two lists stay separate objects.
            List arrayList = charSequence.length() == 0 ? AppListAdapter.this.allApps : AppListAdapter.this.filterApps(charSequence.toString().toLowerCase(Locale.getDefault()));
            Filter.FilterResults filterResults = new Filter.FilterResults();
            filterResults.values = arrayList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            // A null result also clears the list. That leaves only the single "no app" row.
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
            AppListAdapter.this.activity.sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(AppListAdapter.this.activity.getPackageName()));
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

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
                AppListAdapter.this.apps.addAll(LoadAppsTask.this.launchableApps);
                AppListAdapter.this.allApps.addAll(LoadAppsTask.this.launchableApps);
                AppListAdapter.this.loaded = false;
                AppListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    public AppListAdapter(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.inflater = mainActivity.getLayoutInflater();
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
            this.activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 12);
            OverlayService.requestNotificationAccess(this.activity);
        } catch (Exception e) {
            notifyDataSetChanged();
        }
    }

    private void reload() {
        this.loaded = true;
        this.apps.clear();
        this.allApps.clear();
        // Each reload creates a new single-thread executor. Both lists are cleared before the task
        // is queued.
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.submit(new LoadAppsTask());
        // The thread ends once the load has run.
        this.executor.shutdown();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.activity.getSystemService("connectivity");
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(0);
        // Checks network type 0 first, then type 1. Returns true if either is connected.
        if ((networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) || ((networkInfo = connectivityManager.getNetworkInfo(1)) != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        }
        return false;
    }

    protected List<LockedAppItem> filterApps(String str) {
        ArrayList arrayList = new ArrayList();
        for (LockedAppItem next : this.allApps) {
            // Header rows are skipped. The query must already be lower-cased in the same locale as
            // the labels.
            if (next.getPackageName().length() != 0 && next.getLabel().toLowerCase(Locale.getDefault()).contains(str)) {
                arrayList.add(next);
            }
        }
        // Headers are added only when something matched. An empty result stays empty and shows the
        // "no app" row.
        return arrayList.size() > 0 ? AppList.getInstance().addSectionHeaders(arrayList) : arrayList;
    }

    public LockedAppItem getApp(int i) {
        return this.apps.get(i);
    }

    /**
     * Returns every position holding this package, because a package can be listed more than once.
     * Each of those rows gets the new state.
     */
    public List<Integer> setPackageChecked(String str, boolean z) {
        ArrayList arrayList = new ArrayList();
        int i = 0;
        for (LockedAppItem next : this.apps) {
            if (next.getPackageName().equals(str)) {
                arrayList.add(Integer.valueOf(i));
                next.setLocked(z);
            }
            i++;
        }
        return arrayList;
    }

    public void togglePrivacyNotification(boolean z) {
        LockedAppItem lockedAppItem;
        // Does nothing until the load has finished or if no privacy_notification row exists.
        if (!this.loaded) {
            Iterator<LockedAppItem> it = this.apps.iterator();
            int i = 0;
            while (true) {
                if (it.hasNext()) {
                    lockedAppItem = it.next();
                    if (lockedAppItem.getPackageName().equals("privacy_notification")) {
                        break;
                    }
                    i++;
                } else {
                    lockedAppItem = null;
                    break;
                }
            }
            if (lockedAppItem != null) {
                boolean isNotificationListenerEnabled = AppList.isNotificationListenerEnabled(this.activity);
                // If z is true, the row follows whether notification-listener access is granted.
                // If z is false, the row changes only when access and the stored setting disagree,
                // and then it is switched off.
                if (!z) {
                    if (isNotificationListenerEnabled == AppSettings.isNotificationBlocker()) {
                        return;
                    }
                    if (!isNotificationListenerEnabled || !AppSettings.isNotificationBlocker()) {
                        isNotificationListenerEnabled = false;
                    }
                }
                this.apps.get(i).setLocked(isNotificationListenerEnabled);
                AppSettings.setNotificationBlocker(isNotificationListenerEnabled);
                saveSelection();
                this.activity.showLockStateChange(lockedAppItem.getLabel(), isNotificationListenerEnabled);
                // Only this row is refreshed. The list itself is unchanged.
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Merges the lock state of the rows in apps into the stored ";"-separated list. Packages not
     * in apps, such as those hidden by a filter, keep their stored state. The TreeSet removes
     * duplicates and sorts the entries.
     */
    public void saveSelection() {
        String[] split = AppSettings.getAppList(this.activity).split(";");
        TreeSet treeSet = new TreeSet();
        if (split.length > 0) {
            // A stored value of "" splits to one empty entry. That entry is dropped when the list
            // is written back.
            treeSet.addAll(Arrays.asList(split));
        }
        for (LockedAppItem next : this.apps) {
            // The downloads UI is locked and unlocked together with the documents UI
            if (next.isLocked()) {
                // Locking the downloads row also locks com.android.documentsui. Unlocking it
                // unlocks both.
                if (next.getPackageName().equals("com.android.providers.downloads.ui")) {
                    treeSet.add("com.android.documentsui");
                }
                treeSet.add(next.getPackageName());
            } else {
                if (next.getPackageName().equals("com.android.providers.downloads.ui")) {
                    treeSet.remove("com.android.documentsui");
                }
                treeSet.remove(next.getPackageName());
            }
        }
        // Every entry ends with ";". For example, stored "a;b;" with row c locked is saved as
        // "a;b;c;".
        String str = "";
        Iterator it = treeSet.iterator();
        while (it.hasNext()) {
            String str2 = (String) it.next();
            if (!str2.isEmpty()) {
                str = str + str2 + ";";
            }
        }
        AppSettings.saveAppList(this.activity, str);
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread
        // such as the UI thread. The update broadcast follows 500 ms later.
        new Handler().postDelayed(new BroadcastUpdateRunnable(), 500);
    }

    @Override
    public int getItemCount() {
        int appCount = appCount();
        // An empty list still reports one item, so the placeholder row (progress or "no app")
        // appears.
        return appCount == 0 ? 1 : appCount;
    }

    @Override
    public Filter getFilter() {
        return new AppFilter();
    }

    @Override
    public int getItemViewType(int i) {
        // Type 1 is the placeholder and is used for every row while loading. Type 2 is a header.
        // Type 3 is an app row.
        if (appCount() == 0 || this.loaded) {
            return 1;
        }
        if (getApp(i).getPackageName().length() == 0) {
            return 2;
        }
        return 3;
    }

    @Override
    @SuppressLint({"WrongConstant"})
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof AppViewHolder) {
            isNetworkConnected();
            final AppViewHolder appViewHolder = (AppViewHolder) holder;
            appViewHolder.nameView.setText(getApp(i).getLabel());
            appViewHolder.descView.setText(getApp(i).getSubtitleRes());
            CheckBox checkBox = appViewHolder.switchView;
            final LockedAppItem app = getApp(i);
            // The old listener is removed before setChecked. Otherwise a recycled holder would
            // fire it for the new item.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(app.isLocked());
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
                    appViewHolder.switchView.toggle();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    // Ignores callbacks where the checkbox already matches the item's state.
                    if (app.isLocked() != z) {
                        if (app.getPackageName().equals("privacy_notification")) {
                            // Turning on notification blocking without listener access opens
                            // settings instead. Nothing is stored in that case.
                            if (!AppList.isNotificationListenerEnabled(AppListAdapter.this.activity) && z) {
                                AppListAdapter.this.openNotificationAccessSettings();
                                return;
                            }
                            ((LockedAppItem) AppListAdapter.this.apps.get(i)).setLocked(z);
                            AppSettings.setNotificationBlocker(z);
                        } else {
                            ((LockedAppItem) AppListAdapter.this.apps.get(i)).setLocked(z);
                            // If the package appears in more than one row, every row is refreshed
                            // so its duplicates show the new state.
                            if (AppListAdapter.this.setPackageChecked(((LockedAppItem) AppListAdapter.this.apps.get(i)).getPackageName(), z).size() > 1) {
                                AppListAdapter.this.saveSelection();
                                AppListAdapter.this.notifyDataSetChanged();
                                return;
                            } else {
                                AppListAdapter.this.saveSelection();
                            }
                        }
                        AppListAdapter.this.activity.showLockStateChange(app.getLabel(), z);
                    }
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).headerTitle.setText(getApp(i).getSubtitleRes());
        } else if (holder instanceof EmptyViewHolder) {
            // While loading, the progress bar shows and the empty text is hidden.
            if (this.loaded) {
                holder.itemView.findViewById(R.id.tv_empty).setVisibility(8);
                holder.itemView.findViewById(R.id.progressbar).setVisibility(0);
                return;
            }
            holder.itemView.findViewById(R.id.tv_empty).setVisibility(0);
            ((TextView) holder.itemView.findViewById(R.id.tv_empty)).setText(R.string.no_app);
            holder.itemView.findViewById(R.id.progressbar).setVisibility(8);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            return new EmptyViewHolder(this.inflater.inflate(R.layout.adapter_item_empty, viewGroup, false));
        } else if (i != 2) {
            return new AppViewHolder(this.inflater.inflate(R.layout.adapter_item_app, viewGroup, false));
        } else {
            return new HeaderViewHolder(this.inflater.inflate(R.layout.adapter_item_app_header, viewGroup, false));
        }
    }
}
