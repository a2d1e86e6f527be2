/*
 * Migrates the legacy core.realm schema from version 0 to version 1 and is run by
 * Realm.migrateRealm from DataInitializer. Links in Fav, BusRoute and FavItem are replaced by
 * string keys, BusRoute gets a regenerated primary key, and BusArrInfo rows are dropped. It then
 * copies each Fav with its FavItems, and each Alert, into user.realm inside one transaction, and
 * only after that commit removes those classes from the core schema. The schema changes must come
 * first because the copy reads the new stopCode, serviceNo, routeIdStart and routeIdEnd fields.
 */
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

class CoreDataMigration implements RealmMigration {

  private Context context;

  CoreDataMigration(Context context) {
    this.context = context;
  }

  @Override
  public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    RealmSchema schema = realm.getSchema();

    // Only a version-0 file is changed; any other oldVersion leaves the schema and data as they
    // are.
    if (oldVersion == 0) {
      Log.d("SGBusRight", "Migrating core data set to version 1.");

      // migration
      // Fav.busStop (@Link) -> Fav.stopCode (@Index)
      // BusRoute.routeId changed to new key definition
      // migration of Alert and Fav to separate user.realm
      schema.get("Fav")
          .addField("stopCode", String.class, FieldAttribute.INDEXED)
          .transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject oldObject) {
              // set stopCode value from the old busStop's stopCode
              oldObject.set("stopCode", oldObject.getObject("busStop").getString("stopCode"));
            }
          })
          .removeField("busStop");

      // The primary key is removed before routeId is renamed and re-added, so the new field can be
      // filled row by row; addPrimaryKey at the end needs every regenerated routeId to be unique.
      schema.get("BusRoute")
          .renameField("routeId", "oldRouteId")
          .removePrimaryKey()
          .addField("routeId", String.class)
          .transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject oldObject) {
              // regenerate routeId
              DynamicRealmObject busStop = oldObject.getObject("busStop");
              // A route with no linked stop still gets a key, using the stop code 00000.
              String stopCode = busStop != null ? busStop.getString("stopCode") : "00000";
              // The key is built from service number, stop code, direction and route sequence;
              // DataInitializer.correctUserData later parses element 2 of BusUtils.splitKey as the
              // direction, so this argument order matters.
              oldObject.set("routeId", BusUtils.buildKey(
                  oldObject.getObject("busInfo").getObject("bus").getString("serviceNo"),
                  stopCode,
                  oldObject.getInt("direction"),
                  oldObject.getInt("routeSeq")
              ));
            }
          })
          .removeField("oldRouteId")
          .addPrimaryKey("routeId");

      // delete all BusArrInfo records before its routeId is re-created
      realm.where("BusArrInfo").findAll().deleteAllFromRealm();
      // The rows were deleted just above, so the new routeId field starts with no rows and the old
      // values are never converted.
      schema.get("BusArrInfo")
          .renameField("routeId", "oldRouteId")
          .addField("routeId", String.class, FieldAttribute.INDEXED)
          .removeField("oldRouteId");

      schema.get("FavItem")
          .addField("serviceNo", String.class)
          .addField("routeIdStart", String.class)
          .addField("routeIdEnd", String.class)
          .transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject oldObject) {
              // set serviceNo and routeIdStart from the start bus route, and routeIdEnd from the
              // end bus route where there is one
              DynamicRealmObject busRouteStart = oldObject.getObject("busRouteStart");
              // busRouteStart is dereferenced without a check, so every FavItem needs a start
              // route, while a missing end route gives a null routeIdEnd.
              DynamicRealmObject busRouteEnd = oldObject.getObject("busRouteEnd");
              oldObject.set("serviceNo", busRouteStart.getObject("busInfo").getObject("bus").getString("serviceNo"));
              oldObject.set("routeIdStart", busRouteStart.getString("routeId"));
              oldObject.set("routeIdEnd", busRouteEnd != null ? busRouteEnd.getString("routeId") : null);
            }
          })
          .removeField("busRouteStart")
          .removeField("busRouteEnd");

      DynamicRealm userRealm = null;
      try {
        // Opens user.realm through its own configuration; the finally block closes it whether the
        // copy succeeds or throws.
        userRealm = DynamicRealm.getInstance(RealmConfig.getUserRealm());

        // migrate Alert and Fav records
        RealmResults<DynamicRealmObject> oldFavs = realm.where("Fav").findAll();
        RealmResults<DynamicRealmObject> oldAlerts = realm.where("Alert").findAll();

        userRealm.beginTransaction();
        try {
          // Each Fav keeps its favId as primary key, and its FavItems are created as new objects
          // in user.realm and attached to the new list.
          for (DynamicRealmObject oldFav : oldFavs) {
            DynamicRealmObject newFav = userRealm.createObject(
                "Fav",
                oldFav.get("favId"));
            newFav.set("title", oldFav.get("title"));
            newFav.set("stopCode", oldFav.get("stopCode"));
            newFav.set("distance", oldFav.get("distance"));

            for (DynamicRealmObject oldFavItem : oldFav.getList("favItemList")) {
              DynamicRealmObject favItem = userRealm.createObject("FavItem");
              favItem.set("favId", oldFavItem.getString("favId"));
              favItem.set("serviceNo", oldFavItem.getString("serviceNo"));
              favItem.set("routeIdStart", oldFavItem.getString("routeIdStart"));
              favItem.set("routeIdEnd", oldFavItem.getString("routeIdEnd"));
              newFav.getList("favItemList").add(favItem);
            }
          }

          for (DynamicRealmObject oldAlert : oldAlerts) {
            DynamicRealmObject newAlert = userRealm.createObject("Alert",
                oldAlert.get("alertId"));
            newAlert.set("clock", oldAlert.get("clock"));
            // The Alert's fav link is resolved by favId against the Favs created earlier in this
            // same transaction, which is why Favs are copied before Alerts.
            newAlert.set("fav", userRealm.where("Fav").equalTo("favId", oldAlert.getObject("fav").getString("favId")).findFirst());
            newAlert.set("trigger", oldAlert.get("trigger"));
            newAlert.set("duration", oldAlert.get("duration"));
            newAlert.set("repeatMon", oldAlert.get("repeatMon"));
            newAlert.set("repeatTue", oldAlert.get("repeatTue"));
            newAlert.set("repeatWed", oldAlert.get("repeatWed"));
            newAlert.set("repeatThu", oldAlert.get("repeatThu"));
            newAlert.set("repeatFri", oldAlert.get("repeatFri"));
            newAlert.set("repeatSat", oldAlert.get("repeatSat"));
            newAlert.set("repeatSun", oldAlert.get("repeatSun"));
            newAlert.set("enable", oldAlert.get("enable"));
            newAlert.set("active", oldAlert.get("active"));
            newAlert.set("lastActiveDate", oldAlert.get("lastActiveDate"));
          }

          userRealm.commitTransaction();
        } catch (RealmException e) {
          userRealm.cancelTransaction();

          throw e;
        }
      } finally {
        if (userRealm != null) {
          userRealm.close();
        }
      }

      // delete when migration is completed
      schema.remove("Alert");
      // Reached only after the commit, so Alert, Fav and FavItem are dropped from core.realm only
      // once their records exist in user.realm.
      schema.remove("Fav");
      schema.remove("FavItem");

      Log.d("SGBusRight", "Migrated core data set to version 1.");
      oldVersion++;
    }
  }
}
