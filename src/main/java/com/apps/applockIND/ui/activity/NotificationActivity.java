/*
 * Shows the stored notifications in a single-column RecyclerView backed by NotificationAdapter,
 * and lets the user clear all of them after a yes/no dialog. Before its own setup, onCreate passes
 * the app-lock enabled setting to OverlayService and tells LockService that this screen is
 * showing. The adapter is refreshed on resume, on a new intent, and whenever the local broadcast
 * inc.applockIND.action_new_notification reaches the receiver. That receiver is registered in
 * onCreate and unregistered in onDestroy. The delete menu item is shown only while the adapter
 * reports more than zero notifications.
 */
package com.apps.applockIND.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.notification.AppThemeHelper;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.ui.adapter.NotificationAdapter;

public class NotificationActivity extends AppExitActivity {


    private RecyclerView recyclerView;
    private NotificationAdapter notificationAdapter;
    /**
     * Created with the activity and final, so the instance registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new NewNotificationReceiver();


    // The list always uses a single column, whatever the orientation.
    private static int getSpanCount(Context context, int orientation) {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These two calls run before super.onCreate, so they happen before the layout, theme and
        // toolbar are set up.
        OverlayService.setLockEnabled(this, AppSettings.isAppLockEnabled());

        // The last argument is this class's fully qualified name written as a literal, so it has
        // to be edited by hand if the class is renamed or moved.
        LockService.sendShow(getApplicationContext(), getPackageName(), "com.apps.applockIND.ui.activity.NotificationActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        AppThemeHelper.init(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar returns the toolbar set on the line above; the up arrow it shows
        // arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerNotifications);

        notificationAdapter = new NotificationAdapter(this);

        final int spanCount = getSpanCount(this, getResources().getConfiguration().orientation);

        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        // With spanCount 1 both branches return 1, so every row takes the full width. If
        // getSpanCount returned more, view type 2 items would take one cell each and any other
        // type would fill the whole row: with spanCount 3, three type-2 items share a row while
        // any other item spans all 3.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (notificationAdapter.getItemViewType(position)) {
                    case 2:
                        return 1;
                    default:
                        return spanCount;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(notificationAdapter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("inc.applockIND.action_new_notification");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // through the same manager trigger a refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme, menu);
        return true;
    }



    @Override
    protected void onDestroy() {
        try {
            // Wrapped in try/catch so that a failure to unregister still lets super.onDestroy run.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // When the activity is relaunched with a new intent while it already exists, this refresh
        // shows notifications added since it was created.
        if (notificationAdapter != null) notificationAdapter.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes this activity, running any shared-element return transition, instead of
            // navigating to a parent activity.
            androidx.core.app.ActivityCompat.finishAfterTransition(this);
            return true;
        } else if (item.getItemId() == R.id.menu_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this, R.style.AppTheme_Dialog);
            builder.setMessage(R.string.delete_notification);
            // Only the yes button clears the list; the no button has a null listener, so it just
            // closes the dialog.
            builder.setPositiveButton(R.string.btn_yes, new DeleteClickListener());
            builder.setNegativeButton(R.string.btn_no, null);
            builder.create().show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The count is read each time the menu is prepared, so the delete item's visibility
        // follows the adapter's count at that moment; a count of 0 hides it.
        int count = notificationAdapter.getNotificationCount();

        MenuItem item = menu.findItem(R.id.menu_delete);
        // If the inflated menu has no delete item, the default handling decides whether the menu
        // is shown.
        if (item == null) return super.onPrepareOptionsMenu(menu);

        item.setVisible(count > 0);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (notificationAdapter != null) notificationAdapter.refresh();
    }

    class DeleteClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Runs only after the user confirms with the yes button of the delete dialog.
            notificationAdapter.clearAll();
        }
    }

    class NewNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast reloads the whole list through refresh; the intent's extras
            // are not read.
            if (notificationAdapter != null) notificationAdapter.refresh();
        }
    }
}
