/*
 * Shows the themes of one category as cards with download, apply and update actions, plus divider
 * rows and a placeholder row. allThemes holds everything loaded and filteredThemes holds what is
 * shown. A search rebuilds filteredThemes from allThemes by name using the same theme objects, so
 * a change to a theme through one list shows in the other. LoadThemesTask fetches the category off
 * the UI thread and fills both lists on the UI thread. markDownloading, onDownloadComplete and
 * onDownloadError update the matching themes and redraw either the changed rows or, while
 * filtered, every row; for category 4 the last two reload the whole list instead.
 */
package com.apps.applockIND.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.ATApplication;
import com.apps.applockIND.R;
import com.apps.applockIND.helper.DeviceUtils;
import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.model.ThemeBean;
import com.apps.applockIND.theme.LockThemeConfig;
import com.apps.applockIND.theme.ThemeManager;
import com.apps.applockIND.ui.activity.ThemeDetailActivity;
import com.apps.applockIND.ui.activity.ThemesActivity;
import com.apps.applockIND.ui.fragment.ThemeListFragment;
import com.apps.applockIND.view.TriangleLabelView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Every theme from the last load; the filter searches this list.
     */
    private final List<ThemeBean> allThemes;
    /**
     * The rows shown; equal in size to allThemes unless a search narrowed it.
     */
    private final List<ThemeBean> filteredThemes;
    private final ThemesActivity activity;
    private final LayoutInflater inflater;
    /**
     * Passed to ThemeManager on each load; category 4 is reloaded whenever a download result
     * arrives.
     */
    private final int category;
    private ExecutorService executor;
    /**
     * True until a load is posted; while true every row is the spinner placeholder.
     */
    private boolean loading;

    class ThemeFilter extends Filter {

        ThemeFilter() {
        }

        /**
         * Runs on the Filter's worker thread. An empty query returns allThemes itself; otherwise
         * the query is lowercased with the default locale to match filterThemes, e.g. Blue matches
         * a theme named Dark blue.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ThemeBean> matches;
            if (constraint.length() == 0) {
                matches = ThemeAdapter.this.allThemes;
            } else {
                matches = ThemeAdapter.this.filterThemes(constraint.toString().toLowerCase(Locale.getDefault()));
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = matches;
            return filterResults;
        }

        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Cleared first so the shown rows are exactly the result; a null result leaves none,
            // and the placeholder then shows no_theme.
            ThemeAdapter.this.filteredThemes.clear();
            if (!(filterResults == null || filterResults.values == null)) {
                ThemeAdapter.this.filteredThemes.addAll((List) filterResults.values);
            }
            ThemeAdapter.this.notifyDataSetChanged();
        }
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        private final TextView applyButton;
        private final View downloadButton;
        private final FloatingActionButton fab;
        private final TextView nameText;
        private final TextView priceText;
        private final View progressBar;
        private final TriangleLabelView tagView;
        private final ImageView thumb;

        public ThemeViewHolder(View view) {
            super(view);
            this.tagView = (TriangleLabelView) view.findViewById(R.id.im_theme_tag);
            this.applyButton = (TextView) view.findViewById(R.id.btn_apply_theme);
            this.thumb = (ImageView) view.findViewById(R.id.im_theme_thumb);
            this.priceText = (TextView) view.findViewById(R.id.tv_theme_price);
            this.nameText = (TextView) view.findViewById(R.id.tv_theme_name);
            this.progressBar = view.findViewById(R.id.progressbar);
            this.downloadButton = view.findViewById(R.id.fab_download_theme);
            this.fab = (FloatingActionButton) view.findViewById(R.id.fab);
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    private static class DividerViewHolder extends RecyclerView.ViewHolder {
        private final TextView dividerText;

        public DividerViewHolder(View view) {
            super(view);
            this.dividerText = (TextView) view.findViewById(R.id.tv_divider);
        }
    }


    class LoadThemesTask implements Runnable {
        private List<ThemeBean> loaded;

        class OnThemesLoaded implements Runnable {
            OnThemesLoaded() {
            }

            public void run() {
                filteredThemes.addAll(loaded);
                allThemes.addAll(loaded);
                ThemeAdapter.this.loading = false;
                ThemeAdapter.this.notifyDataSetChanged();
            }
        }

        LoadThemesTask() {
        }

        /**
         * Runs on the executor thread. Both lists get the same themes on the UI thread, just before
         * the notify, so isFiltered() reads false after loading.
         */
        public void run() {
            loaded = ThemeManager.getInstance().getThemes(category);
            if (activity != null && !activity.isFinishing()) {
                // Nothing is posted once the activity is finishing, so loading stays true.
                activity.runOnUiThread(new OnThemesLoaded());
            }
        }
    }

    /**
     * Applies an installed theme, or starts a download of the newer version when an update is
     * available.
     */
    class ApplyClickListener implements View.OnClickListener {
        private final ThemeBean theme;

        ApplyClickListener(ThemeBean theme) {
            this.theme = theme;
        }

        public void onClick(View view) {
            if (theme.isUpdateAvailable()) {
                int res = ((ATApplication) activity.getApplication()).startThemeDownload(theme);
                // A nonzero result is a string resource shown in a snackbar; zero shows nothing.
                if (res != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("state", "update_started");
                    bundle.putString("name", theme.getName());
                    showSnackbarRes(res);
                    return;
                }
                return;
            }
            AppLogger.logDebug("msg", "ThemeAdapter - Apply theme");
            Bundle bundle2 = new Bundle();
            bundle2.putString("name", theme.getName());
            showSnackbar(activity.getString(R.string.theme_applied, theme.getName()));
            // A negative id is the default theme, the same case ItemClickListener answers with
            // default_theme; it is applied with a null name and path.
            if (theme.getId() < 0) {
                LockThemeConfig.getInstance().apply(activity.getApplicationContext(), null, null);
            } else {
                LockThemeConfig.getInstance().apply(activity.getApplicationContext(), theme.getName(), theme.getLocalPath());
            }
        }
    }

    class DownloadClickListener implements View.OnClickListener {
        private final ThemeBean theme;

        DownloadClickListener(ThemeBean theme) {
            this.theme = theme;
        }

        public void onClick(View view) {
            // Only themes with an id of zero or more are downloaded; a nonzero result is a message
            // resource shown in a snackbar.
            if (theme.getId() >= 0) {
                int error = ((ATApplication) activity.getApplication()).startThemeDownload(theme);
                if (error != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("state", "download_started");
                    bundle.putString("name", theme.getName());
                    showSnackbarRes(error);
                }
            }
        }
    }

    class ItemClickListener implements View.OnClickListener {
        private final ThemeBean theme;

        ItemClickListener(ThemeBean theme) {
            this.theme = theme;
        }

        public void onClick(View view) {
            // The default theme only shows a message; others open details, with the theme passed
            // as JSON, only when they have at least one preview, so with none the tap does
            // nothing.
            if (theme.getId() < 0) {
                showSnackbarRes(R.string.default_theme);
            } else if (theme.getPreviews().size() >= 1) {
                activity.startActivity(new Intent(activity, ThemeDetailActivity.class).putExtra("THEME", theme.toJsonString()));
            }
        }
    }

    /**
     * The fragment must already be attached to a ThemesActivity, since its activity is cast and
     * used for the inflater right away.
     */
    public ThemeAdapter(ThemeListFragment fragment, int category) {
        this.allThemes = new ArrayList<>();
        this.filteredThemes = new ArrayList<>();
        this.loading = true;
        this.activity = (ThemesActivity) fragment.getActivity();
        this.inflater = this.activity.getLayoutInflater();
        this.category = category;
        this.allThemes.clear();
        this.filteredThemes.clear();
        loadThemes(category);
    }


    private int getFilteredCount() {
        return this.filteredThemes.size();
    }


    /**
     * Returns every index in filteredThemes whose theme has this id, in ascending order, e.g. ids
     * [5, 7, 5] and id 5 give [0, 2]; if iteration throws, the indices found so far are returned.
     */
    private List<Integer> positionsOfId(long id) {
        List<Integer> positions = new ArrayList<>();
        try {
            Iterator<ThemeBean> it = this.filteredThemes.iterator();
            int position = 0;
            while (it.hasNext()) {
                int current;
                if (it.next().getId() == id) {
                    positions.add(Integer.valueOf(position));
                    current = position;
                } else {
                    current = position;
                }
                position = current + 1;
            }
        } catch (Exception ignored) {
        }
        return positions;
    }

    /**
     * True when a search hides some themes, e.g. 10 loaded and 3 shown. Equal sizes mean every
     * theme matched, so both lists hold the same themes in the same order.
     */
    private boolean isFiltered() {
        return this.allThemes.size() > this.filteredThemes.size();
    }

    /**
     * Returns true when the caller should skip its own update: for category 4 the list is cleared
     * and reloaded, or a load already pending is left to finish. Other categories return false and
     * are updated in place.
     */
    private boolean reloadIfNeeded() {
        if (this.category != 4) {
            return false;
        }
        if (this.loading) {
            return true;
        }
        this.allThemes.clear();
        this.filteredThemes.clear();
        this.loading = true;
        notifyDataSetChanged();
        loadThemes(this.category);
        return true;
    }

    private void showSnackbarRes(int resId) {
        Snackbar.make(this.activity.findViewById(R.id.coordinator), resId, Snackbar.LENGTH_LONG).show();
    }

    private void showSnackbar(String message) {
        Snackbar.make(this.activity.findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG).show();
    }


    private void loadThemes(int category) {
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.submit(new LoadThemesTask());
        // The thread ends once the load has run.
        this.executor.shutdown();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ThemeViewHolder) {
            // Clearing the Glide request stops a pending thumbnail load from landing in the row
            // after it is reused.
            clearImage((ThemeViewHolder) holder);
        }
    }

    protected void clearImage(ThemeViewHolder viewHolder) {
        Glide.with(this.activity).clear(viewHolder.thumb);
        viewHolder.thumb.postInvalidate();
    }

    /**
     * shutdown only refuses new tasks; a load already submitted still runs to the end.
     */
    public void shutdownExecutor() {
        try {
            if (this.executor != null && !this.executor.isShutdown()) {
                this.executor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the theme installed at localPath and sets its local version to its current version.
     */
    public void onDownloadComplete(long id, String localPath) {
        if (!reloadIfNeeded()) {
            String name;
            // While filtered, indices in filteredThemes don't line up with allThemes, so each
            // matching theme in allThemes is updated and all rows are redrawn; the shown objects
            // are the same ones, so they change too.
            if (isFiltered()) {
                name = null;
                for (ThemeBean theme : this.allThemes) {
                    if (theme.getId() == id) {
                        theme.setDownloading(false);
                        theme.setInstalled(true);
                        theme.setLocalPath(localPath);
                        theme.setLocalVersion(theme.getVersion());
                        name = theme.getName();
                    }
                }
                if (name != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("state", "download_completed");
                    bundle.putString("name", name);
                }
                notifyDataSetChanged();
                return;
            }
            name = null;
            // Not filtered: each shown row with this id is updated and redrawn on its own.
            for (Integer match : positionsOfId(id)) {
                int position = match.intValue();
                this.filteredThemes.get(position).setDownloading(false);
                this.filteredThemes.get(position).setInstalled(true);
                this.filteredThemes.get(position).setLocalPath(localPath);
                this.filteredThemes.get(position).setLocalVersion(this.filteredThemes.get(position).getVersion());
                notifyItemChanged(position);
                name = this.filteredThemes.get(position).getName();
            }
            if (name != null) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("state", "download_completed");
                bundle2.putString("name", name);
            }
        }
    }

    /**
     * Resets the theme to not downloading, not installed and with no local path, by the same two
     * paths as onDownloadComplete.
     */
    public void onDownloadError(long id) {
        if (!reloadIfNeeded()) {
            String name;
            if (isFiltered()) {
                name = null;
                for (ThemeBean theme : this.allThemes) {
                    if (theme.getId() == id) {
                        theme.setDownloading(false);
                        theme.setInstalled(false);
                        theme.setLocalPath(null);
                        name = theme.getName();
                    }
                }
                if (name != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("state", "download_error");
                    bundle.putString("name", name);
                }
                notifyDataSetChanged();
                return;
            }
            name = null;
            for (Integer match : positionsOfId(id)) {
                int position = match.intValue();
                this.filteredThemes.get(position).setDownloading(false);
                this.filteredThemes.get(position).setInstalled(false);
                this.filteredThemes.get(position).setLocalPath(null);
                name = this.filteredThemes.get(position).getName();
                notifyItemChanged(position);
            }
            if (name != null) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("state", "download_error");
                bundle2.putString("name", name);
            }
        }
    }


    /**
     * query must already be lowercase; the matches are the objects held in allThemes, not copies
     * made here.
     */
    protected List<ThemeBean> filterThemes(String query) {
        List<ThemeBean> matches = new ArrayList<>();
        for (ThemeBean themeBean : this.allThemes) {
            if (themeBean.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                matches.add(themeBean);
            }
        }
        return matches;
    }

    public ThemeBean getTheme(int position) {
        return this.filteredThemes.get(position);
    }

    /**
     * Sets the downloading flag so the card's progress bar shows on its next bind.
     */
    public void markDownloading(long id) {
        if (isFiltered()) {
            for (ThemeBean theme : this.allThemes) {
                if (theme.getId() == id) {
                    theme.setDownloading(true);
                }
            }
            notifyDataSetChanged();
            return;
        }
        // Not filtered, so indices taken from filteredThemes also index allThemes.
        for (Integer match : positionsOfId(id)) {
            int position = match.intValue();
            this.allThemes.get(position).setDownloading(true);
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        // At least 1 for the placeholder; while loading both lists are empty, so the count is 1.
        int filteredCount = getFilteredCount();
        if (filteredCount == 0) {
            return 1;
        }
        return filteredCount;
    }

    public Filter getFilter() {
        return new ThemeFilter();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the placeholder when nothing is shown or a load is pending, 3 a divider for a
        // theme with no URL, and 2 a theme card; onCreateViewHolder maps the same numbers.
        return (getFilteredCount() == 0 || this.loading) ? 1 : getTheme(position).getUrl() == null ? 3 : 2;
    }

    @Override
    @SuppressLint({"WrongConstant"})
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmptyViewHolder) {
            if (this.loading) {
                holder.itemView.findViewById(R.id.tv_empty).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            } else {
                holder.itemView.findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                ((TextView) holder.itemView.findViewById(R.id.tv_empty)).setText(R.string.no_theme);
                holder.itemView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        } else if (holder instanceof DividerViewHolder) {
            ((DividerViewHolder) holder).dividerText.setText(getTheme(position).getName());
        }
        // A placeholder or divider holder is never a ThemeViewHolder, so this block runs only for
        // theme cards.
        if (holder instanceof ThemeViewHolder) {
            final ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
            final ThemeBean theme = getTheme(position);
            themeViewHolder.nameText.setText(theme.getName());
            // On error the thumbnail falls back to a generated icon drawable; it is cached on disk
            // in all forms.
            Glide.with(this.activity).load(theme.getThumbUrl()).centerCrop().error(DeviceUtils.createIconDrawable(this.activity)).diskCacheStrategy(DiskCacheStrategy.ALL).into(themeViewHolder.thumb);
            boolean isInstalled = theme.isInstalled();
            themeViewHolder.applyButton.setVisibility(isInstalled ? View.VISIBLE : View.GONE);
            themeViewHolder.downloadButton.setVisibility(isInstalled ? View.GONE : View.VISIBLE);
            // An installed theme reads applied, with the button disabled, when its name equals the
            // current config name; with no config name, only the default theme counts as applied.
            // An available update overrides both with an enabled update button.
            if (isInstalled) {
                themeViewHolder.progressBar.setVisibility(View.INVISIBLE);
                if (LockThemeConfig.getInstance().getConfigName() != null) {
                    isInstalled = LockThemeConfig.getInstance().getConfigName().equals(theme.getName());
                    themeViewHolder.applyButton.setEnabled(!isInstalled);
                    themeViewHolder.applyButton.setText(isInstalled ? R.string.btn_theme_applied : R.string.btn_theme_apply);
                } else if (theme.getId() < 0) {
                    themeViewHolder.applyButton.setEnabled(false);
                    themeViewHolder.applyButton.setText(R.string.btn_theme_applied);
                } else {
                    themeViewHolder.applyButton.setText(R.string.btn_theme_apply);
                    themeViewHolder.applyButton.setEnabled(true);
                }
                if (theme.isUpdateAvailable()) {
                    themeViewHolder.applyButton.setEnabled(true);
                    themeViewHolder.applyButton.setText(R.string.btn_theme_update);
                }
            } else if (theme.isDownloading()) {
                themeViewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the bar's space, so the card keeps its layout.
                themeViewHolder.progressBar.setVisibility(View.INVISIBLE);
            }
            themeViewHolder.tagView.setTag(theme.getTag());
            // The price text is hidden on every bind.
            themeViewHolder.priceText.setVisibility(View.INVISIBLE);
            // New listeners are bound on each bind, so clicks act on the theme now at this
            // position.
            themeViewHolder.applyButton.setOnClickListener(new ApplyClickListener(theme));
            themeViewHolder.downloadButton.setOnClickListener(new DownloadClickListener(theme));
            themeViewHolder.itemView.setOnClickListener(new ItemClickListener(theme));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            return new EmptyViewHolder(this.inflater.inflate(R.layout.adapter_item_empty, viewGroup, false));
        }
        if (viewType == 3) {
            return new DividerViewHolder(this.inflater.inflate(R.layout.adapter_item_theme_header, viewGroup, false));
        }
        return new ThemeViewHolder(this.inflater.inflate(R.layout.adapter_item_theme, viewGroup, false));
    }
}
