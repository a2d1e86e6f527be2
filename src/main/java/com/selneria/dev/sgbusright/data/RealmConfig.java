/*
 * Builds and caches the Realm configurations for three files: the legacy core.realm with all model
 * classes, core1.realm with bus data only, and user.realm with favourites and alerts. Each getter
 * builds its configuration on its first call and returns the same instance afterwards. The modules
 * decide which tables each file holds. DataInitializer uses core.realm only to migrate away from
 * it.
 */
package com.selneria.dev.sgbusright.data;

import com.selneria.dev.sgbusright.BaseApp;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.ArrivalRecord;
import com.selneria.dev.sgbusright.data.model.BusDirection;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusService;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.data.model.NextBusRecord;
import com.selneria.dev.sgbusright.util.AppPrefs;

import io.realm.CompactOnLaunchCallback;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

import java.util.Date;

public class RealmConfig {

  /**
   * The legacy layout holding both bus and user classes, used only by the core.realm
   * configuration.
   */
  @RealmModule(classes = {BusStop.class, BusService.class, BusDirection.class, BusRoute.class,
      ArrivalRecord.class, NextBusRecord.class, Favourite.class, FavouriteService.class, Alert.class})
  private static class CoreModule {
  }

  @RealmModule(classes = {BusStop.class, BusService.class, BusDirection.class, BusRoute.class,
      ArrivalRecord.class, NextBusRecord.class})
  private static class CoreModule1 {
  }

  @RealmModule(classes = {Favourite.class, FavouriteService.class, Alert.class})
  private static class UserModule {
  }

  private static RealmConfiguration coreRealm;

  private static RealmConfiguration core1Realm;

  private static RealmConfiguration userRealm;

  public static RealmConfiguration getCoreRealm() {
    if (coreRealm == null) {
      // No migration is attached here; DataInitializer supplies CoreDataMigration through
      // Realm.migrateRealm to bring an old file to version 1.
      coreRealm = new RealmConfiguration.Builder()
          .name("core.realm")
          .schemaVersion(1L)
          .modules(new CoreModule())
          .build();
    }

    return coreRealm;
  }

  public static RealmConfiguration getCore1Realm() {
    if (core1Realm == null) {
      // No migration is attached because this file is replaced from the bundled asset rather than
      // upgraded in place.
      core1Realm = new RealmConfiguration.Builder()
          .name("core1.realm")
          .schemaVersion(0L)
          .modules(new CoreModule1())
          .build();
    }

    return core1Realm;
  }

  public static RealmConfiguration getUserRealm() {
    if (userRealm == null) {
      userRealm = new RealmConfiguration.Builder()
          .name("user.realm")
          .schemaVersion(0L)
          .modules(new UserModule())
          .compactOnLaunch(new CompactOnLaunchCallback() {
            @Override
            public boolean shouldCompact(long totalBytes, long usedBytes) {
              // compact at most once every two days
              Date now = new Date();
              // 172800000 ms is 48 hours; the stored time defaults to 0, so the first open
              // compacts, and the new time is saved before returning true.
              if (now.getTime() - AppPrefs.getLastRealmUserCompactTime(BaseApp.getAppContext()) > 172800000L) {
                AppPrefs.setLastRealmUserCompactTime(BaseApp.getAppContext(), now);
                return true;
              }
              return false;
            }
          })
          .migration(new NoOpMigration())
          .build();
    }

    return userRealm;
  }
}
