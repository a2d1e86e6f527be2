package com.selneria.dev.sgbusright.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selneria.dev.sgbusright.BaseApp;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;
import io.realm.RealmAsyncTask;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A set of methods that manages the creation, modification, and deletion of Favourites.
 */
public class FavouriteManager {

    private Context context;
    private FirebaseAnalytics analytics;
    /**
     * Handles of the running create and delete transactions. They are set when a task starts and
     * cleared on success, failure or cancel, and are read only by cancelPendingTasks.
     */
    private RealmAsyncTask createTask;
    private RealmAsyncTask deleteTask;

    private CreateListener createListener;
    private DeleteListener deleteListener;
    private RenameListener renameListener;

    public FavouriteManager(Context context) {
        this.context = context;
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    private String getStopName(BusStop busStop) {
        return busStop.getName();
    }

    public static boolean hasFavourites(Context context) {
        // Opens its own user-realm instance and always closes it, even if the count throws.
        Realm r = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            long count = r.where(Favourite.class).count();
            return count > 0;
        } finally {
            r.close();
        }
    }

    public static void deleteFavouriteRecords(Realm r, String favId) {
        // Alerts are matched through their fav link, so they go first, while the favourite they
        // point to still exists. This must run inside the caller's write transaction;
        // deleteFavouriteAsync calls it from its transaction block.
        // The alarms of enabled alerts are cancelled before the alerts are deleted.
        AlertScheduler alertScheduler = new AlertScheduler(BaseApp.getAppContext());
        for (Alert alert : r.where(Alert.class).equalTo("fav.favId", favId).findAll()) {
            if (alert.isEnabled()) {
                alertScheduler.cancelAlert(alert);
            }
        }
        r.where(Alert.class)
                .equalTo("fav.favId", favId)
                .findAll().deleteAllFromRealm();

        r.where(Favourite.class)
                .equalTo("favId", favId)
                .findAll().deleteAllFromRealm();

        // Services carry favId as their own field, so removing them does not depend on the
        // favourite still existing.
        r.where(FavouriteService.class)
                .equalTo("favId", favId)
                .findAll().deleteAllFromRealm();
    }

    private ProgressDialog showCreatingDialog() {
        return ProgressDialog.show(context, null, context.getString(R.string.progress_msg_fav_creating), true);
    }

    private ProgressDialog showDeletingDialog() {
        return ProgressDialog.show(context, null, context.getString(R.string.progress_msg_fav_deleting), true);
    }

    private Favourite findFavourite(String favId) {
        Favourite result = null;

        // When favId is blank, null is returned without opening a realm.
        if (!StringUtils.isBlank(favId)) {
            Realm r = Realm.getInstance(RealmConfig.getUserRealm());

            try {
                result = r.where(Favourite.class)
                        .equalTo("favId", favId).findFirst();
            } finally {
                r.close();
            }
        }

        return result;
    }

    /**
     * Cancels all pending tasks.
     * Background threads are created when starting a task.<br/>
     * When these threads are killed mid-operation, the task is stopped.<br/>
     */
    public void cancelPendingTasks() {
        // Each task is cancelled only when set and isCancelled() is false. Clearing the field keeps
        // a second call from cancelling or notifying again.
        if (createTask != null && !createTask.isCancelled()) {
            createTask.cancel();
            createTask = null;

            Log.i("SGBusRight", "Favourite creation has been cancelled.");

            if (createListener != null)
                createListener.onCreateCancelled();
        }

        if (deleteTask != null && !deleteTask.isCancelled()) {
            deleteTask.cancel();
            deleteTask = null;

            Log.i("SGBusRight", "Favourite deletion has been cancelled.");

            if (deleteListener != null)
                deleteListener.onDeleteCancelled();
        }
    }

    /* ==================== *
     *  RENAME A FAVOURITE  *
     * ==================== */

    /**
     * Set Rename Listener.
     *
     * @param listener Rename Listener.
     */
    public void setRenameListener(RenameListener listener) {
        renameListener = listener;
    }

    /**
     * Rename a Favourite with the specified parameters.
     *
     * @param favId Unique ID of the Favourite.
     * @param newTitle String title of the favourite.
     * @return A boolean indicating the result of the operation (true indicates success).
     */
    public boolean renameFavourite(String favId, String newTitle) {
        Realm r = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            // Everything between r.beginTransaction() and r.commitTransaction() is covered by the
            // catch: any throwable ends in r.cancelTransaction() and a false result.
            r.beginTransaction();

            try {
                final Favourite fav = findFavourite(favId);

                if (fav != null) {
                    fav.setTitle(newTitle);
                    r.commitTransaction();
                } else {
                    Log.e("SGBusRight", "Rename failed. Favourite (" + favId + ") was not found.");
                    // Throwing sends the not-found case through the same catch, so it also returns
                    // false.
                    throw new NullPointerException();
                }

                Bundle bundle = new Bundle();
                bundle.putString("fav_title", newTitle);
                bundle.putString("bus_stop", fav.getStopCode());
                bundle.putString("bus_list", StringUtils.join(BusUtils.toServiceKeys(fav.getServices()), ", "));
                // Analytics is logged only after r.commitTransaction() has returned.
                analytics.logEvent("rename_fav", bundle);

                return true;
            } catch (Throwable ignored) {
                r.cancelTransaction();

                return false;
            }

        } finally {
            r.close();
        }
    }

    private void renameFavouriteAsync(final String favId,
                                      final String oldTitle, final String newTitle) {
        // Closed right after r.executeTransactionAsync(...) returns; the outcome reaches
        // renameListener only through the two callbacks.
        Realm r = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            r.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // Uses the realm handed to the block, not the outer r.
                    Favourite fav = r.where(Favourite.class)
                            .equalTo("favId", favId).findFirst();
                    fav.setTitle(newTitle);

                    Bundle bundle = new Bundle();
                    bundle.putString("fav_title", newTitle);
                    bundle.putString("bus_stop", fav.getStopCode());
                    bundle.putString("bus_list", StringUtils.join(BusUtils.toServiceKeys(fav.getServices()), ", "));
                    analytics.logEvent("rename_fav", bundle);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    if (renameListener != null) {
                        // oldTitle was read by the caller before the change, so the listener gets
                        // both titles.
                        renameListener.onRenameSuccess(favId, oldTitle, newTitle);
                    }
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable e) {
                    Log.e("SGBusRight", "Failed to rename favourite.");

                    if (renameListener != null)
                        renameListener.onRenameFailure(favId);
                }
            });
        } finally {
            r.close();
        }
    }

    /**
     * Displays a dialog to change the title of a Favourite.
     *
     * @param favId Unique ID of the Favourite.
     */
    public void showRenameDialog(final String favId) {
        // Looked up before the dialog opens; its title prefills the input and is later passed on
        // as oldTitle.
        final Favourite fav = findFavourite(favId);

        // Do not proceed if the favourite that is targeted does not currently exist.
        if (fav == null || !fav.isValid()) {
            // A missing favourite and a false fav.isValid() both end here: the failure listener fires
            // and no dialog is shown.
            if (renameListener != null) {
                renameListener.onRenameFailure(favId);
            }

            return;
        }

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(context, R.style.AppTheme_AlertDialog);

        // Inflate custom layout.
        @SuppressLint("InflateParams")
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.fragment_rename_fav_title, null);
        final EditText titleInput = layout.findViewById(R.id.edittext_new_fav_title);

        // Display an Alert Dialog with the custom title input.
        final android.support.v7.app.AlertDialog dialog = builder.setTitle(R.string.dialog_title_fav_rename)
                .setView(layout)
                .setPositiveButton(R.string.dialog_btn_title_rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Update Favourite Title.
                        renameFavouriteAsync(favId, fav.getTitle(), titleInput.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dialog_btn_title_cancel, null)
                .create();
        // Taps outside are ignored, so a stray touch does not discard the typed title.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Link the OK button to enable/disable it when input is empty.
        final Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Prepopulate title input with current title.
        titleInput.setText(fav.getTitle(), TextView.BufferType.EDITABLE);

        // Set cursor to end of input string.
        titleInput.post(new Runnable() {
            @Override
            public void run() {
                // Posted rather than called directly, so it runs after the current setup finishes
                // and lands the cursor after the prefilled title.
                titleInput.setSelection(titleInput.getText().length());
            }
        });

        // Store the result as user inputs data and check if it's empty.
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables OK, including spaces only.
                btnOk.setEnabled(s.length() > 0);
            }
        });

        // OK button is disabled because the input is empty.
        if (titleInput.getText().length() == 0) {
            // The watcher was attached after the prefill, so it never saw the initial text; this
            // covers an empty current title.
            btnOk.setEnabled(false);
        }
    }

    /* ==================== *
     *  DELETE A FAVOURITE  *
     * ==================== */

    /**
     * Set Delete Listener.
     *
     * @param listener Delete Listener.
     */
    public void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Displays an alert dialog to delete a specified favourite.
     *
     * @param favId Unique ID of the Favourite.
     */
    public void showDeleteConfirmation(final String favId) {
        // Only the positive button's label depends on hasAlert; deleteFavouriteRecords removes the
        // favourite's alerts either way.
        boolean hasAlert = AlertScheduler.hasFavourite(favId);

        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_fav_delete)
                .setMessage(context.getResources().getString(R.string.dialog_msg_fav_delete_confirmation))
                .setPositiveButton(hasAlert ? R.string.dialog_btn_title_delete_with_alert
                                : R.string.dialog_btn_title_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteFavouriteAsync(favId);
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_title_cancel, null)
                .show();
    }

    private void deleteFavouriteAsync(final String favId) {
        // Dismissed in both the success and the failure callback.
        final ProgressDialog dialog = showDeletingDialog();
        // Closed once r.executeTransactionAsync(...) returns; the transaction block works on the
        // instance it is handed.
        Realm r = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            deleteTask = r.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // Delete Alert(s) associated with the Favourite.
                    // Delete associated Favourite data.
                    deleteFavouriteRecords(r, favId);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    dialog.dismiss();

                    // Cleared so cancelPendingTasks no longer targets a finished task.
                    deleteTask = null;

                    if (deleteListener != null)
                        deleteListener.onDeleteSuccess();
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable t) {
                    dialog.dismiss();

                    Log.e("SGBusRight", "Failed to delete favourite. " + t.getMessage());
                    deleteTask = null;

                    if (deleteListener != null)
                        deleteListener.onDeleteFailure();
                }
            });
        } finally {
            r.close();
        }
    }

    /* ==================== *
     *  CREATE A FAVOURITE  *
     * ==================== */

    /**
     * Set Create Listener.
     *
     * @param listener Create Listener.
     */
    public void setCreateListener(CreateListener listener) {
        createListener = listener;
    }

    public void createFavourite(final String busStopCode, final String[] serviceList) {
        final ProgressDialog dialog = showCreatingDialog();
        final Realm r = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            // Generated before the transaction so one id keys the new Favourite, its
            // FavouriteService rows and the onCreateSuccess callback.
            final String favId = BusUtils.generateFavId(r);

            createTask = r.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // Stop data is read from Realm.getDefaultInstance(), a second instance apart
                    // from the user realm being written; it is closed in finally.
                    Realm defRealm = Realm.getDefaultInstance();
                    try {
                        BusStop busStop = defRealm.where(BusStop.class)
                                .equalTo("stopCode", busStopCode).findFirst();
                        Favourite favourite = r.createObject(Favourite.class, favId);

                        // Update Favourite title.
                        favourite.setStopCode(busStopCode);
                        favourite.setTitle(getStopName(busStop));
                        favourite.setDistance(busStop.getDistance());

                        // Create an association between this Favourite and Realm objects.
                        // Filter buses that are selected by user, in case service list is present.
                        for (BusRoute route : busStop.getRoutes()) {
                            // True when serviceList is empty, and then every route at the stop is
                            // added. serviceList must not be null.
                            boolean isServiceListPresent = serviceList.length < 1;
                            // With a non-empty list, a route is added only when its route id
                            // is in serviceList (the dialog hands over the ticked route ids).
                            boolean isSelectedByUser = ArrayUtils.contains(serviceList, route.getId());

                            // The non-short-circuit | evaluates both flags, so the list lookup
                            // also runs when the list is empty.
                            if (isServiceListPresent | isSelectedByUser) {
                                FavouriteService busService = r.createObject(FavouriteService.class);
                                // Each row carries favId, so deleteFavouriteRecords can find it
                                // without going through the favourite.
                                busService.setFavId(favId);
                                busService.setRouteId(route.getId());
                                busService.setServiceNo(route.getServiceNo());
                                favourite.getServices().add(busService);
                            }
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("fav_title", busStop.getName());
                        bundle.putString("bus_stop", busStopCode);
                        bundle.putString("bus_list", StringUtils.join(BusUtils.toServiceKeys(favourite.getServices()), ", "));
                        analytics.logEvent("create_fav", bundle);
                    } finally {
                        defRealm.close();
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    dialog.dismiss();

                    createTask = null;

                    if (createListener != null)
                        createListener.onCreateSuccess(favId);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable t) {
                    dialog.dismiss();

                    Log.e("SGBusRight", "Failed to create favourite. " + t.getMessage());
                    createTask = null;

                    if (createListener != null)
                        createListener.onCreateFailure();
                }
            });
        } finally {
            r.close();
        }

    }

    /**
     * Interface definition for RenameListener.
     * <p>These methods are called when a favourite finishes renaming operations.</p>
     */
    public interface RenameListener {
        /**
         * Called when Favourite rename has been successful.
         *
         * @param favId    String The ID of the Favourite to be renamed.
         * @param oldTitle String The old Favourite title, before being renamed.
         * @param newTitle String The new Favourite title, to change into.
         */
        void onRenameSuccess(String favId, String oldTitle, String newTitle);

        /**
         * Called when a Favourite was not renamed for some reason.
         *
         * @param favId String The ID of the Favourite to rename.
         */
        void onRenameFailure(String favId);
    }

    /**
     * Interface definition for DeleteListener.
     * <p>These methods are called when a favourite deletion finishes or is cancelled.</p>
     */
    public interface DeleteListener {
        /**
         * Called when Favourite deletion has been successful.
         */
        void onDeleteSuccess();

        /**
         * Called when Favourite deletion has failed.
         */
        void onDeleteFailure();

        /**
         * Called when Favourite deletion has been cancelled.
         */
        void onDeleteCancelled();
    }

    /**
     * Interface definition for CreateListener.
     * <p>These methods are called when a favourite creation finishes or is cancelled.</p>
     */
    public interface CreateListener {
        /**
         * Called when Favourite creation has succeeded.
         *
         * @param favId String Favourite ID.
         */
        void onCreateSuccess(String favId);

        /**
         * Called when Favourite creation has failed.
         */
        void onCreateFailure();

        /**
         * Called when Favourite creation has been cancelled.
         */
        void onCreateCancelled();
    }
}
