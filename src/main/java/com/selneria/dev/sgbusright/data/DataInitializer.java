/*
 * Prepares the app's Realm files at startup. initialize first upgrades an older install whose
 * stored core data version is 0: it opens user.realm, migrates the legacy core.realm with
 * CoreDataMigration, and deletes that file. Then, whenever the stored version is below 13, it
 * replaces core1.realm with the bundled preload_data.realm asset, records version 13, resets the
 * last location and runs correctUserData. correctUserData drops or re-points favourites that no
 * longer match the new stops and routes. Finally core1.realm becomes the default Realm
 * configuration.
 */
package com.selneria.dev.sgbusright.data;

import android.content.Context;
import android.util.Log;

import com.selneria.dev.sgbusright.util.AppPrefs;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.selneria.dev.sgbusright.util.FavouriteManager;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataInitializer {

    private Context context;

    public DataInitializer(Context context) {
        this.context = context;
    }

    /**
     * Returns the absolute path of the written file, or null when an existing non-empty file is
     * kept because overwrite is false, or when an IOException occurs; a blank name falls back to
     * default.realm.
     */
    private String copyDatabaseFile(InputStream ipStream, String dbFileName, boolean overwrite) {
        String destFileName;
        if (org.apache.commons.lang3.StringUtils.isBlank(dbFileName)) {
            // use default as file name
            destFileName = "default.realm";
        } else {
            destFileName = dbFileName.trim();
        }

        try {
            File f = new File(context.getFilesDir(), destFileName);
            // An empty existing file is always rewritten, even without overwrite.
            if (!overwrite && f.exists() && f.length() > 0) {
                return null;
            }

            try (FileOutputStream foStream = new FileOutputStream(f)) {
                byte buffer[] = new byte[1024];
                int size = 0;
                // Copies 1024 bytes at a time until read returns -1 at the end of the stream.
                while ((size = ipStream.read(buffer)) > 0) {
                    foStream.write(buffer, 0, size);
                }
            }

            return f.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void correctUserData() {
        Log.d("SGBusRight", "Correcting User Data after update...");

        Realm tmpCore1Realm = null;
        Realm tmpUserRealm = null;

        try {
            tmpCore1Realm = Realm.getInstance(RealmConfig.getCore1Realm());
            tmpUserRealm = Realm.getInstance(RealmConfig.getUserRealm());

            RealmResults<Favourite> favs = tmpUserRealm.where(Favourite.class).findAll();

            tmpUserRealm.beginTransaction();
            try {
                // Walks backwards because deleting a favourite shrinks the live results, and going
                // from the end keeps the indexes still to be visited valid; the inner loop over
                // services works the same way for removals.
                for (int i = favs.size() - 1; i >= 0; --i) {
                    Favourite fav = favs.get(i);
                    BusStop foundBStop =
                            tmpCore1Realm.where(BusStop.class).equalTo("stopCode", fav.getStopCode()).findFirst();
                    // The favourite's stop is missing from the new data, so the favourite and its
                    // records are deleted.
                    if (foundBStop == null) {
                        FavouriteManager.deleteFavouriteRecords(tmpUserRealm, fav.getFavId());

                        continue;
                    }

                    FavouriteService yObj;
                    for (int j = fav.getServices().size() - 1; j >= 0; --j) {
                        yObj = fav.getServices().get(j);
                        // A service whose stored routeId still exists at this stop is kept
                        // unchanged.
                        long routeCount = foundBStop.getRoutes().where()
                                .equalTo("routeId", yObj.getRouteId())
                                .count();
                        if (routeCount != 0L) {
                            continue;
                        }

                        // no route with the stored id; look it up by service number and direction
                        int dir = BusUtils.parseIntSafe(
                                BusUtils.splitKey(yObj.getRouteId())[2], 0);
                        // Otherwise element 2 of the stored key is parsed as the direction, with 0
                        // if it is not a number, and the first route at this stop with the same
                        // service number and that direction supplies the new id; a stored key
                        // whose third part is 1 matches a direction-1 route.
                        BusRoute brt = foundBStop.getRoutes().where()
                                .equalTo("busInfo.bus.serviceNo", yObj.getServiceNo())
                                .equalTo("direction", dir)
                                .findFirst();
                        // With no matching route the service is dropped, and a favourite left with
                        // no services is deleted below.
                        if (brt == null) {
                            fav.getServices().remove(j);
                        } else {
                            yObj.setRouteId(brt.getId());
                        }
                    }

                    if (fav.getServices().size() == 0) {
                        FavouriteManager.deleteFavouriteRecords(tmpUserRealm, fav.getFavId());
                    }
                }

                tmpUserRealm.commitTransaction();
            } catch (RealmException e) {
                // A RealmException cancels every repair made in this pass and is not rethrown, so
                // the closing log line still runs.
                tmpUserRealm.cancelTransaction();
            }
        } finally {
            if (tmpUserRealm != null) {
                tmpUserRealm.close();
            }
            if (tmpCore1Realm != null) {
                tmpCore1Realm.close();
            }
        }

        Log.d("SGBusRight", "Corrected User Data after update.");
    }

    /**
     * The legacy upgrade runs only for an install that finished its first init but still reports
     * version 0; a fresh install skips it and goes straight to the copy.
     */
    public void initialize() {
        if (AppPrefs.isFirstInitDone(context)
                && AppPrefs.getRealmCoreDataVersion(context) == 0) {
            Log.d("SGBusRight", "Upgrading data to version 1...");

            // upgrade to user.realm if needed
            Realm tmpRealm = Realm.getInstance(RealmConfig.getUserRealm());
            // Opening and closing user.realm once creates or upgrades that file before
            // CoreDataMigration writes into it.
            tmpRealm.close();

            // upgrade core data
            RealmConfiguration coreConfig = RealmConfig.getCoreRealm();
            try {
                // After a successful migration the Fav and Alert data live in user.realm, so
                // core.realm is deleted; if the file is missing, FileNotFoundException is logged
                // and the step is skipped.
                Realm.migrateRealm(coreConfig, new CoreDataMigration(context));
                Realm.deleteRealm(coreConfig);
            } catch (FileNotFoundException e) {
                Log.e("SGBusRight", e.getMessage(), e);
            }
        }

        RealmConfiguration core1Config = RealmConfig.getCore1Realm();
        // Version 0 is below 13 as well, so the legacy path is always followed by a fresh copy of
        // the bus data.
        if (AppPrefs.getRealmCoreDataVersion(context) < 13) {
            Log.d("SGBusRight", "Clearing outdated data from storage...");
            Realm.deleteRealm(core1Config);

            try (InputStream preloadStream = context.getAssets().open("preload_data.realm")) {
                Log.d("SGBusRight", "Copying latest data into storage...");
                // With overwrite set to true, null can only mean the copy hit an IOException.
                if (copyDatabaseFile(preloadStream, "core1.realm", true) == null) {
                    throw new IOException("core1.realm was not written.");
                }
                // The version is written only after the copy. If opening or copying fails, it
                // stays below 13 and the copy is retried on the next start.
                AppPrefs.setRealmCoreDataVersion(context, 13);
                // Resets the stored location to 0, 0 so it has to be set again after the data is
                // replaced.
                AppPrefs.setLastLocation(context, 0, 0);
                correctUserData();
            } catch (IOException e) {
                Log.e("SGBusRight", "Failure while replacing new data. " + e.getMessage());
            }
        }
        // Set even when the copy failed, so the app still opens whatever core1.realm is on disk.
        Realm.setDefaultConfiguration(core1Config);
    }
}
