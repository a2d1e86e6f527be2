package com.selneria.dev.sgbusright;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.selneria.dev.sgbusright.rest.service.RestService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.function.BooleanSupplier;

import datamall.DataMallServer;

/**
 * Does the host's part for the tests and the start example: the DataMall stand-in, the server
 * property and RoboSpice's bound RestService, which Robolectric does not bind by itself.
 */
public class TestHost {
    private DataMallServer server;
    private ServiceController<RestService> restService;

    /** Starts the DataMall stand-in and binds RestService; call before the activity starts. */
    public TestHost start() throws Exception {
        return start(new DataMallServer(new File("src/main/assets/preload_data.realm")));
    }

    /**
     * As start(), with the stand-in's clock in a time zone where it is now the given hour, so that
     * the bundled timetable gives a known answer; the arrival times it sends stay true instants.
     */
    public TestHost startAtHour(int hour) throws Exception {
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        ZoneOffset zone = ZoneOffset.ofHours(Math.floorMod(hour - utcHour + 12, 24) - 12);
        return start(new DataMallServer(new File("src/main/assets/preload_data.realm"), Clock.system(zone)));
    }

    private TestHost start(DataMallServer dataMall) throws Exception {
        server = dataMall;
        System.setProperty("sgbusright.server.url", "http://127.0.0.1:" + server.start(0));
        bindRestService();
        return this;
    }

    /** Binds RestService with the server property as it is (a test may point it nowhere). */
    public void bindRestService() {
        Application app = RuntimeEnvironment.getApplication();
        restService = Robolectric.buildService(RestService.class).create();
        IBinder binder = restService.get().onBind(new Intent(app, RestService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RestService.class), binder);
    }

    public void stop() {
        if (restService != null) restService.destroy();
        if (server != null) server.stop();
        System.clearProperty("sgbusright.server.url");
    }

    /** Runs the main looper until the condition holds; answers arrive after the request thread ends. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
