/*
 * Lists stored intruder records, each with a photo, the app and the time, read from
 * IntruderRepository on a background thread. loadIntruders empties the list and runs
 * LoadIntrudersTask. That task posts the records to the UI thread, clears loading and refreshes
 * the rows and the options menu. Until then, or when there are no records, one placeholder row
 * shows a spinner or the no-intruder text. A row's menu deletes its record, and tapping the row
 * opens IntruderDetailDialog. After a record is deleted, after clearAll and after a load, the
 * options menu is invalidated so it is rebuilt.
 */
package com.apps.applockIND.ui.adapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.db.IntruderRepository;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.ImageLoader;
import com.apps.applockIND.model.IntruderRecord;
import com.apps.applockIND.ui.activity.IntrudersActivity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IntruderAdapter
  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Replaced by each loadIntruders call.
     */
    private ExecutorService executor;
    /**
     * Records in the order loadAll returned them; adapter positions index this list directly.
     */
    private final List<IntruderRecord> intruders = new ArrayList<>();
    /**
     * Starts true and is cleared by the load's UI step; loadIntruders never sets it back to true.
     */
    private boolean loading = true;
    private IntrudersActivity activity;
    private LayoutInflater inflater;
    private IntruderRepository repository;

    /**
     * The load starts at once, so the placeholder shows a spinner until records arrive.
     */
    public IntruderAdapter(IntrudersActivity activity)
    {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        ImageLoader.init(activity);
        this.repository = new IntruderRepository(activity);
        loadIntruders();
    }

    /**
     * position comes from getAdapterPosition at click time.
     */
    private void showIntruderDetail(int position) {
        IntruderAdapter.IntruderDetailDialog.newInstance(this.intruders.get(position)).show(this.activity.getSupportFragmentManager(), "view_intruder");
    }

    public void clearAll() {
        // The list is cleared only if the repository reports success; otherwise nothing on screen
        // changes.
        if (this.repository.clearAll()) {
            this.intruders.clear();
            this.notifyDataSetChanged();
            androidx.core.app.ActivityCompat.invalidateOptionsMenu(this.activity);
        }
    }

    /**
     * The real record count, unlike getItemCount, which never drops below 1.
     */
    public int intruderCount() {
        return this.intruders.size();
    }

    void loadIntruders() {
        this.intruders.clear();
        // Each call creates a new single-thread executor, which ends once its task is done. The
        // list is emptied before loading starts.
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.submit(new LoadIntrudersTask());
        this.executor.shutdown();
    }

    public void showPopupMenu(final View anchorView, final int position) {
        PopupMenu popupMenu = new PopupMenu(this.activity, anchorView, Gravity.BOTTOM);
        popupMenu.getMenu().clear();
        // A single entry with group, id and order all 1; the click handler identifies it by its
        // order.
        popupMenu.getMenu().add(1, 1, 1, R.string.menu_theme_delete);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The record leaves the list only after the repository confirms the delete.
                // position is the adapter position read when the menu button was tapped.
                if (menuItem.getOrder() == 1 && IntruderAdapter.this.repository.deleteRecord(IntruderAdapter.this.intruders.get(position))) {
                    IntruderAdapter.this.intruders.remove(position);
                    // The last record's row turns into the placeholder, so the item count stays 1.
                    if (IntruderAdapter.this.intruders.isEmpty()) {
                        IntruderAdapter.this.notifyItemChanged(position);
                    } else {
                        IntruderAdapter.this.notifyItemRemoved(position);
                    }
                    // Rebuilds the options menu after the count changed.
                    androidx.core.app.ActivityCompat.invalidateOptionsMenu(IntruderAdapter.this.activity);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        int intruderCount = intruderCount();
        // Never below 1 because of the placeholder row: 0 records gives 1, and 3 records gives 3.
        return intruderCount <= 0 ? 1 : intruderCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the placeholder, shown while loading or with no records; type 2 is a record
        // row.
        if (this.loading || intruderCount() == 0) {
            return 1;
        }
        return 2;
    }

    @Override
    @SuppressLint({"WrongConstant"})
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof IntruderViewHolder) {
            final IntruderRecord intruderRecord = this.intruders.get(position);
            final IntruderViewHolder intruderViewHolder = (IntruderViewHolder) viewHolder;
            // Glide loads the record's photo from its file path into the thumbnail.
            Glide.with(this.activity).load(new File(intruderRecord.getPath())).into(intruderViewHolder.thumbView);
            intruderViewHolder.appName.setText(AppList.getInstance().getAppLabel(this.activity, intruderRecord.getPackageName()));
            // Records for this app's own package get its launcher icon. Others get an icon loaded
            // by package and activity name.
            if (intruderRecord.getPackageName().equals(this.activity.getPackageName())) {
                intruderViewHolder.appIcon.setImageResource(R.mipmap.ic_launcher);
            } else {
                ImageLoader.getInstance().displayImage(intruderRecord.getPackageName(), intruderRecord.getActivity(), intruderViewHolder.appIcon);
            }
            intruderViewHolder.timeView.setText(IntrudersActivity.formatDate(intruderRecord.getTime()));

            // Both listeners read getAdapterPosition at click time, so they stay correct after
            // rows above this one are removed.
            intruderViewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntruderAdapter.this.showPopupMenu(view, intruderViewHolder.getAdapterPosition());
                }
            });

            intruderViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntruderAdapter.this.showIntruderDetail(intruderViewHolder.getAdapterPosition());
                }
            });
            return;
        }
        if (viewHolder instanceof IntruderEmptyViewHolder) {
            try {
                IntruderEmptyViewHolder intruderEmptyViewHolder = (IntruderEmptyViewHolder) viewHolder;
                // While loading, the text is INVISIBLE, which keeps its space, and the spinner is
                // shown.
                if (this.loading) {
                    intruderEmptyViewHolder.progressBar.setVisibility(View.VISIBLE);
                    intruderEmptyViewHolder.emptyText.setVisibility(View.INVISIBLE);
                    return;
                }
                intruderEmptyViewHolder.progressBar.setVisibility(View.GONE);
                intruderEmptyViewHolder.emptyText.setVisibility(View.VISIBLE);
                intruderEmptyViewHolder.emptyText.setText(R.string.no_intruder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            return new IntruderEmptyViewHolder(this.inflater.inflate(R.layout.adapter_item_empty, viewGroup, false));
        }
        return new IntruderViewHolder(this.inflater.inflate(R.layout.adapter_item_intruder, viewGroup, false));
    }

    /**
     * Full view of one record: photo, app, time and lock type. newInstance puts the record in the
     * arguments, which onCreate reads back, also when the dialog is rebuilt.
     */
    public static class IntruderDetailDialog extends DialogFragment {
        /**
         * Read from the arguments in onCreate, before onViewCreated uses it.
         */
        IntruderRecord intruder;

        static IntruderDetailDialog newInstance(IntruderRecord intruderRecord) {
            IntruderDetailDialog intruderDetailDialog = new IntruderDetailDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("intruder", intruderRecord);
            intruderDetailDialog.setArguments(bundle);
            return intruderDetailDialog;
        }

        class DialogOkListener implements View.OnClickListener {
            DialogOkListener() {
            }

            @Override
            public void onClick(View view) {
                // Closing is the OK button's only action.
                IntruderDetailDialog.this.dismiss();
            }
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);

            // Same icon rule as the list rows. The size is 50 dp in pixels; for example, density
            // 2.0 gives 100 px.
            if (this.intruder.getPackageName().equals(this.getActivity().getPackageName())) {
                ((ImageView) view.findViewById(R.id.image_app)).setImageResource(R.mipmap.ic_launcher);
            } else {
                ((ImageView) view.findViewById(R.id.image_app)).setImageBitmap(ImageLoader.loadIcon(this.getActivity().getPackageManager(), this.intruder.getPackageName(), this.intruder.getActivity(), (int) (this.getActivity().getResources().getDisplayMetrics().density * 50.0f)));
            }

            int locktype = this.intruder.getPassType();
            // passType 1 means passcode, 2 fingerprint, and any other value pattern.
            String lockTypeText = this.getActivity().getString(locktype == 1 ? R.string.locktype_passcode : locktype == 2 ? R.string.locktype_finger : R.string.locktype_pattern);
            ((TextView) view.findViewById(R.id.title)).setText(this.getActivity().getString(R.string.title_intruder_detail, AppList.getInstance().getAppLabel(this.getActivity(), this.intruder.getPackageName()), IntrudersActivity.formatTime(this.intruder.getTime()), lockTypeText));

            Glide.with(this.getActivity()).load(new File(this.intruder.getPath())).into((ImageView) view.findViewById(R.id.photo_view));
            view.findViewById(R.id.dialog_ok).setOnClickListener(new DialogOkListener());
        }

        @Override
        @SuppressLint({"WrongConstant"})
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            this.intruder = (IntruderRecord) getArguments().getSerializable("intruder");
            // Shown without a title bar, using the app's dialog theme.
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            return layoutInflater.inflate(R.layout.dialog_fullview_intruder, viewGroup, false);
        }
    }

    /**
     * One record row: thumbnail, app icon and name, time, and the menu button.
     */
    static class IntruderViewHolder extends RecyclerView.ViewHolder {
        final ImageView appIcon;
        private final TextView appName;
        private final ImageView menuButton;
        final ImageView thumbView;
        private final TextView timeView;

        public IntruderViewHolder(View view) {
            super(view);
            appIcon = (ImageView) view.findViewById(R.id.image_app);
            menuButton = (ImageView) view.findViewById(R.id.popup_menu_more);
            thumbView = (ImageView) view.findViewById(R.id.image_thumb);
            appName = (TextView) view.findViewById(R.id.app_name);
            timeView = (TextView) view.findViewById(R.id.time);
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.llAdViewBanner);
        }
    }

    /**
     * Holds the placeholder row's text and spinner, toggled by onBindViewHolder according to
     * loading.
     */
    private static class IntruderEmptyViewHolder extends RecyclerView.ViewHolder {
        private final TextView emptyText;
        private final View progressBar;

        public IntruderEmptyViewHolder(View view) {
            super(view);
            emptyText = (TextView) view.findViewById(R.id.tv_empty);
            progressBar = view.findViewById(R.id.progressbar);
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.llAdViewBanner1);
        }
    }

    class LoadIntrudersTask implements Runnable {
        private List<IntruderRecord> loaded;

        LoadIntrudersTask() {
        }

        @Override
        public void run() {
            // Runs on the executor thread. The records reach the list, and the UI, only if the
            // activity is not finishing. Otherwise loading stays true.
            this.loaded = IntruderAdapter.this.repository.loadAll();
            if (IntruderAdapter.this.activity != null && !IntruderAdapter.this.activity.isFinishing()) {
                IntruderAdapter.this.activity.runOnUiThread(new UpdateUiRunnable());
            }
        }

        class UpdateUiRunnable implements Runnable {
            UpdateUiRunnable() {
            }

            @Override
            public void run() {
                // Appends to the list that loadIntruders emptied. The menu is invalidated so it is
                // rebuilt for the new count.
                IntruderAdapter.this.intruders.addAll(LoadIntrudersTask.this.loaded);
                IntruderAdapter.this.loading = false;
                IntruderAdapter.this.notifyDataSetChanged();
                androidx.core.app.ActivityCompat.invalidateOptionsMenu(IntruderAdapter.this.activity);
            }
        }
    }
}
