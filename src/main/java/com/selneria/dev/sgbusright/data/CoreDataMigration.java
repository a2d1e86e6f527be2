package com.selneria.dev.sgbusright.data;

import android.content.Context;
import android.util.Log;

import com.selneria.dev.sgbusright.util.BusUtils;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.exceptions.RealmException;

/**
 * Takes core.realm from schema version 0 to 1 and moves Fav, FavItem and Alert records into
 * user.realm. Only oldVersion 0 is handled.
 */
class CoreDataMigration implements RealmMigration {

  private Context context;

  CoreDataMigration(Context context) {
    this.context = context;
  }

  @Override
  public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    RealmSchema schema = realm.k();

    if (oldVersion == 0) {
      Log.d("SGBusRight", "Migrating core data set to version 1.");

      // migration
      // Fav.busStop (@Link) -> Fav.stopCode (@Index)
      // BusRoute.routeId changed to new key definition
      // migration of Alert and Fav to separate user.realm
      schema.a("Fav")
          .addField("stopCode", String.class, FieldAttribute.INDEXED)
          .transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject oldObject) {
              // set stopCode value from the old busStop's stopCode
              oldObject.set("stopCode", oldObject.e("busStop").d("stopCode"));
            }
          })
          .a("busStop");

      schema.a("BusRoute")
          .renameField("routeId", "oldRouteId")
          .a()
          .a("routeId", String.class)
          .transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject oldObject) {
              // regenerate routeId
              DynamicRealmObject busStop = oldObject.e("busStop");
              // A route with no busStop link gets "00000" as the stop code in its rebuilt key.
              String stopCode = busStop != null ? busStop.d("stopCode") : "00000";
              oldObject.set("routeId", BusUtils.buildKey(
                  oldObject.e("busInfo").e("bus").d("serviceNo"),
                  stopCode,
                  oldObject.b("direction"),
                  oldObject.b("routeSeq")
              ));
            }
          })
          .a("oldRouteId")
          .b("routeId");

      // delete all BusArrInfo records before its routeId is re-created
      realm.b("BusArrInfo").e().f();
      schema.a("BusArrInfo")
          .renameField("routeId", "oldRouteId")
          .addField("routeId", String.class, FieldAttribute.INDEXED)
          .a("oldRouteId");

      // routeIdStart is copied from the route's routeId, which was already regenerated above.
      // BusRoute must be transformed before this step, or old-format keys get copied.
      schema.a("FavItem")
          .a("serviceNo", String.class)
          .a("routeIdStart", String.class)
          .a("routeIdEnd", String.class)
          .transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject oldObject) {
              // set serviceNo and routeIdStart from the start bus route, and routeIdEnd from the
              // end bus route where there is one
              DynamicRealmObject busRouteStart = oldObject.e("busRouteStart");
              DynamicRealmObject busRouteEnd = oldObject.e("busRouteEnd");
              oldObject.set("serviceNo", busRouteStart.e("busInfo").e("bus").d("serviceNo"));
              oldObject.set("routeIdStart", busRouteStart.d("routeId"));
              oldObject.set("routeIdEnd", busRouteEnd != null ? busRouteEnd.d("routeId") : null);
            }
          })
          .a("busRouteStart")
          .a("busRouteEnd");

      DynamicRealm userRealm = null;
      try {
        // Objects cannot link across realm files, so records are copied field by field into
        // user.realm.
        userRealm = DynamicRealm.b(RealmConfig.getUserRealm());

        // migrate Alert and Fav records
        RealmResults<DynamicRealmObject> oldFavs = realm.b("Fav").e();
        RealmResults<DynamicRealmObject> oldAlerts = realm.b("Alert").e();

        userRealm.b();
        try {
          for (DynamicRealmObject oldFav : oldFavs) {
            DynamicRealmObject newFav = userRealm.createObject(
                "Fav",
                oldFav.a("favId"));
            newFav.set("title", oldFav.a("title"));
            newFav.set("stopCode", oldFav.a("stopCode"));
            newFav.set("distance", oldFav.a("distance"));

            for (DynamicRealmObject oldFavItem : oldFav.f("favItemList")) {
              DynamicRealmObject favItem = userRealm.a("FavItem");
              favItem.set("favId", oldFavItem.d("favId"));
              favItem.set("serviceNo", oldFavItem.d("serviceNo"));
              favItem.set("routeIdStart", oldFavItem.d("routeIdStart"));
              favItem.set("routeIdEnd", oldFavItem.d("routeIdEnd"));
              newFav.f("favItemList").a(favItem);
            }
          }

          // Alerts are copied after every Fav exists, because each alert's fav link is resolved
          // against user.realm.
          for (DynamicRealmObject oldAlert : oldAlerts) {
            DynamicRealmObject newAlert = userRealm.createObject("Alert",
                oldAlert.a("alertId"));
            newAlert.set("clock", oldAlert.a("clock"));
            // The fav link is looked up by favId in user.realm, since the old link points into
            // core.realm.
            newAlert.set("fav", userRealm.b("Fav").a("favId", oldAlert.e("fav").d("favId")).f());
            newAlert.set("trigger", oldAlert.a("trigger"));
            newAlert.set("duration", oldAlert.a("duration"));
            newAlert.set("repeatMon", oldAlert.a("repeatMon"));
            newAlert.set("repeatTue", oldAlert.a("repeatTue"));
            newAlert.set("repeatWed", oldAlert.a("repeatWed"));
            newAlert.set("repeatThu", oldAlert.a("repeatThu"));
            newAlert.set("repeatFri", oldAlert.a("repeatFri"));
            newAlert.set("repeatSat", oldAlert.a("repeatSat"));
            newAlert.set("repeatSun", oldAlert.a("repeatSun"));
            newAlert.set("enable", oldAlert.a("enable"));
            newAlert.set("active", oldAlert.a("active"));
            newAlert.set("lastActiveDate", oldAlert.a("lastActiveDate"));
          }

          userRealm.c();
        } catch (RealmException e) {
          userRealm.d();

          // Rethrowing fails the whole migration, so the old Alert, Fav and FavItem classes below
          // are not removed.
          throw e;
        }
      } finally {
        if (userRealm != null) {
          // user.realm is closed whether the copy succeeded or threw.
          userRealm.close();
        }
      }

      // delete when migration is completed
      schema.b("Alert");
      schema.b("Fav");
      schema.b("FavItem");

      Log.d("SGBusRight", "Migrated core data set to version 1.");
      oldVersion++;
    }
  }
}
