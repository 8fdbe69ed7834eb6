/*
 * Shows stored notifications in a RecyclerView, with a single placeholder row while loading or
 * when the list is empty. The constructor starts the first load. LoadNotificationsTask queries
 * NotificationStore off the UI thread and posts OnNotificationsLoaded. That runnable fills the
 * list, clears the loading flag, and redraws both the rows and the activity's options menu. A row
 * can be removed through its popup delete item, or by a tap that first opens the notification;
 * both paths go through removeRow. The loading flag chooses the row type and also makes refresh do
 * nothing while a load is pending.
 */
package com.apps.applockIND.ui.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.ImageLoader;
import com.apps.applockIND.model.NotificationInfo;
import com.apps.applockIND.notification.AppThemeHelper;
import com.apps.applockIND.notification.NotificationStore;
import com.apps.applockIND.notification.NotificationUtils;
import com.apps.applockIND.ui.activity.NotificationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Holds the loaded notifications. It stays empty while loading, so position 0 then belongs to
	 * the placeholder rather than to an entry.
	 */
	private final List<NotificationInfo> notifications = new ArrayList<>();
	/**
	 * Replaced on each load; the earlier executor was already shut down right after its task was
	 * submitted.
	 */
	private ExecutorService executor;
	/**
	 * True from construction until a load result is posted to the UI thread. While it is true,
	 * only the spinner placeholder is shown and refresh() is ignored.
	 */
	private boolean loading = true;

	private NotificationActivity activity;
	private LayoutInflater inflater;

	public NotificationAdapter(NotificationActivity activity)
	{
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
		ImageLoader.init(activity);
		loadNotifications();
	}

	/**
	 * Each load gets a new single-thread executor. The task reads the notifications, and on the UI
	 * thread they fill the list as the loading flag is cleared.
	 */
	private void loadNotifications()
	{
		this.executor = Executors.newSingleThreadExecutor();
		this.executor.submit(new LoadNotificationsTask());
		// The thread ends once the load is done.
		this.executor.shutdown();
	}

	/**
	 * Drops the entry at this list index and updates the rows; position must be a valid index,
	 * since it goes straight to List.remove.
	 */
	private void removeRow(int position)
	{
		this.notifications.remove(position);
		// The last notification's row turns into the placeholder, so the item count stays 1.
		if (this.notifications.isEmpty()) {
			notifyItemChanged(position);
		} else {
			notifyItemRemoved(position);
		}
		// Every row below moves up one, so each is bound again with its new position.
		notifyItemRangeChanged(position, getItemCount() - position);
	}

	/**
	 * Builds a one-item popup each time it is shown; position comes from the caller at click time,
	 * not from when the row was bound.
	 */
	private void showPopupMenu(final View view, final int position)
	{
		final PopupMenu popupMenu = new PopupMenu(this.activity, view, Gravity.BOTTOM);
		popupMenu.getMenu().clear();
		popupMenu.getMenu().add(1, 1, 1, R.string.menu_theme_delete);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The only item is added with order 1, so this matches the delete entry.
				if (item.getOrder() == 1) {
					try {
						// The notification is removed through AppThemeHelper before the row goes,
						// so an exception there leaves the row in place; it is swallowed and the
						// click still counts as handled.
						AppThemeHelper.getInstance().removeNotification(NotificationAdapter.this.notifications.get(position));
						NotificationAdapter.this.removeRow(position);
						// Asks the activity to rebuild its options menu now that the count has
						// changed.
						androidx.core.app.ActivityCompat.invalidateOptionsMenu(NotificationAdapter.this.activity);
						return true;
					}
					catch (Exception ignored) {
					}
				}
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Empties the helper's store and the local list, then redraws; with no entries left, one
	 * placeholder row remains.
	 */
	public void clearAll() {
		AppThemeHelper.getInstance().clearAll();
		this.notifications.clear();
		notifyDataSetChanged();
		androidx.core.app.ActivityCompat.invalidateOptionsMenu(this.activity);
	}

	public int getNotificationCount() {
		return this.notifications.size();
	}

	/**
	 * Ignored while a load is pending, so it never starts a second load alongside the first;
	 * otherwise the spinner placeholder is shown before the new load runs.
	 */
	public void refresh() {
		if (!loading) {
			this.loading = true;
			this.notifications.clear();
			notifyDataSetChanged();
			loadNotifications();
		}
	}

	@Override
	public int getItemCount() {
		// Never below 1, e.g. 0 notifications gives a count of 1, and position 0 then has view
		// type 1.
		int count = getNotificationCount();
		if (count <= 0) count = 1;
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is the placeholder and 2 a notification row; onCreateViewHolder maps these
		// numbers to the matching holders.
		if ((this.loading) || (getNotificationCount() == 0)) return 1;
		return 2;
	}

	@Override
	@SuppressLint({"WrongConstant"})
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		if ((holder instanceof NotificationViewHolder)) {
			// Notification rows exist only when not loading and the list is non-empty, so position
			// indexes the list here.
			final NotificationInfo item = this.notifications.get(position);
			final NotificationViewHolder itemHolder = (NotificationViewHolder)holder;

			itemHolder.title.setText(item.title);
			itemHolder.content.setText(item.content);
			itemHolder.time.setText(item.getTime());
			// A notification with a large icon is loaded from its icon URI with the memory cache
			// skipped, so each bind reads it again.
			if (item.getLargeIcon(this.activity) != null) {
				RequestBuilder request = Glide.with(this.activity).load(item.getIconUri(this.activity)).apply(new RequestOptions().placeholder(R.color.colorPrimary).dontAnimate().skipMemoryCache(true));
				request.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						// Returning false lets Glide set the drawable into the view itself.
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
						// Fall back to the app icon of the notifying package
						itemHolder.icon.setImageBitmap(ImageLoader.getAppIcon(NotificationAdapter.this.activity, item.packageName));
						return false;
					}
				});
				request.into(itemHolder.icon);
			} else {
				// Without a large icon, the shared image loader fills the view keyed by the
				// package name.
				ImageLoader.getInstance().displayImage(item.packageName, "", itemHolder.icon);
			}
			itemHolder.popupMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read when clicked, because removals shift rows after they
					// were bound.
					NotificationAdapter.this.showPopupMenu(view, itemHolder.getAdapterPosition());
				}
			});
			itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Tapping a row opens the notification and removes the row, at its position
						// at click time. If the send throws, the row stays as it is.
						int position = itemHolder.getAdapterPosition();
						NotificationUtils.launchPendingIntent(activity, item);
						NotificationAdapter.this.removeRow(position);
					} catch (Exception ignored) {
					}
				}
			});
		}
		else if ((holder instanceof EmptyViewHolder)) {
			boolean isLoading = this.loading;
			EmptyViewHolder emptyHolder = (EmptyViewHolder)holder;
			if (isLoading) {
				// INVISIBLE keeps the text's space in the layout.
				emptyHolder.progressBar.setVisibility(View.VISIBLE);
				emptyHolder.emptyText.setVisibility(View.INVISIBLE);
			} else {
				emptyHolder.progressBar.setVisibility(View.GONE);
				emptyHolder.emptyText.setVisibility(View.VISIBLE);
				emptyHolder.emptyText.setText(R.string.no_notification);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			return new EmptyViewHolder(this.inflater.inflate(R.layout.adapter_item_empty, parent, false));
		}
		return new NotificationViewHolder(this.inflater.inflate(R.layout.adapter_notification_item, parent, false));
	}

	static class NotificationViewHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		private final TextView title;
		private final TextView content;
		private final TextView time;
		private final ImageView popupMenu;

		public NotificationViewHolder(View view) {
			super(view);
			this.icon = ((ImageView)view.findViewById(R.id.im_icon));
			this.title = ((TextView)view.findViewById(R.id.nf_title));
			this.content = ((TextView)view.findViewById(R.id.nf_content));
			this.time = ((TextView)view.findViewById(R.id.nf_time));
			this.popupMenu = ((ImageView)view.findViewById(R.id.popup_menu_more));
		}
	}

	private static class EmptyViewHolder extends RecyclerView.ViewHolder {
		private final TextView emptyText;
		private final View progressBar;

		public EmptyViewHolder(View view) {
			super(view);
			this.emptyText = ((TextView)view.findViewById(R.id.tv_empty));
			this.progressBar = view.findViewById(R.id.progressbar);
		}
	}

    /**
     * Runs on the executor thread; the query result is kept in a field so the UI-thread runnable
     * can read it.
     */
    class LoadNotificationsTask implements Runnable {
        private List<NotificationInfo> loaded;

        class OnNotificationsLoaded implements Runnable {

            OnNotificationsLoaded() {
            }

            /**
             * Runs on the UI thread, where the adapter reads the list and the flag.
             */
            public void run() {
                NotificationAdapter.this.notifications.addAll(LoadNotificationsTask.this.loaded);
                NotificationAdapter.this.loading = false;
                NotificationAdapter.this.notifyDataSetChanged();
                androidx.core.app.ActivityCompat.invalidateOptionsMenu(NotificationAdapter.this.activity);
            }
        }


        LoadNotificationsTask() {
        }

        public void run() {
            this.loaded = NotificationStore.queryAll();
            // While the activity is finishing nothing is posted: the list stays empty and the
            // loading flag stays true.
            if (NotificationAdapter.this.activity != null && !NotificationAdapter.this.activity.isFinishing()) {
                NotificationAdapter.this.activity.runOnUiThread(new OnNotificationsLoaded());
            }
        }
    }
}
