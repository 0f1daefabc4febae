package com.bridetra.kurye;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import courier.api.CourierApiServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up: the courier API stand-in, a fresh courier, and waiting on background threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class KuryeTestBase {

    protected static CourierApiServer api;
    protected Application app;
    protected CourierApiServer.Courier courier;

    @Before
    public void startApi() throws Exception {
        if (api == null)
            api = CourierApiServer.start();
        api.minimumVersionCode = 0;
        api.latestVersionCode = 0;
        app = RuntimeEnvironment.getApplication();
        courier = api.addCourier("kurye-" + UUID.randomUUID(), "aktif");
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the step with the courier hosts pointed at a closed loopback port, then back at the API. */
    protected static void whileApiDown(Runnable step) throws IOException {
        String served = System.getProperty("kurye.api");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("kurye.api", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            step.run();
        } finally {
            System.setProperty("kurye.api", served);
        }
    }

    /** Runs the main looper until the condition holds, while background threads finish their calls. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }
}
