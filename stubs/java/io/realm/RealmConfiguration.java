/* Stand-in for the Realm database's RealmConfiguration: file name, schema version, model classes, migration. */
package io.realm;

import io.realm.annotations.RealmModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmConfiguration {

    final String name;
    final long schemaVersion;
    final List<Class<?>> classes;
    final CompactOnLaunchCallback compactCallback;
    final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        name = b.name;
        schemaVersion = b.schemaVersion;
        classes = Collections.unmodifiableList(new ArrayList<>(b.classes));
        compactCallback = b.compactCallback;
        migration = b.migration;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private final List<Class<?>> classes = new ArrayList<>();
        private CompactOnLaunchCallback compactCallback;
        private RealmMigration migration;

        public Builder() {
        }

        /** name: the file name inside the files directory. */
        public Builder name(String name) {
            // Any name is kept here, including null or an empty string; the library's builder
            // throws IllegalArgumentException for those.
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // A negative version passes here, where the library's builder rejects it with
            // IllegalArgumentException.
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** The model classes of the file are those the modules' @RealmModule(classes = ...) name. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            classes.clear();
            addModule(baseModule);
            for (Object module : additionalModules) {
                addModule(module);
            }
            return this;
        }

        private void addModule(Object module) {
            RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module.getClass() + " is not a @RealmModule");
            }
            Collections.addAll(classes, annotation.classes());
        }

        public Builder compactOnLaunch(CompactOnLaunchCallback callback) {
            // A null callback is stored as given here, while the library's builder throws for it.
            this.compactCallback = callback;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
