package com.brivera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Starts the engine as the app does (Moca.create, initialize), then behind the licence check
 * (initializeUnlocked) with a listener that records every call. The native engine and its server
 * are the stand-ins of stubs/ (ShadowBriveRaInterface). Moca.create keeps its first engine for
 * the life of the process, so each test class holds one test and needs a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    static final String SELF = "+15551230000";
    static final String BOB = "+15559870000";
    static final String CAROL = "+15559870001";

    /** Listener calls in order: method name, then its arguments. */
    final List<Object[]> calls = new ArrayList<>();
    Activity activity;
    Moca moca;

    @Before
    public void startEngine() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        moca = Moca.create(activity, "appid", "customer", false);
        OnMocaListener listener = (OnMocaListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnMocaListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                    }
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                    synchronized (calls) {
                        calls.add(call);
                    }
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                });
        // The licence check stays in force: refused, the engine does not start.
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED, moca.initialize(listener));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MOCA_STATE.MOCA_STATE_IDLING, moca.getMocaState());
        assertTrue(calls.isEmpty());
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, ((MocaImpl) moca).initializeUnlocked(listener));
        await("connected", () -> MocaImpl.mMocaEngine.isConnected);
    }

    /** Registers SELF, authorizes with the code the server sent and waits until logged in. */
    void logIn() {
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.register("1", SELF.substring(2), "Alice", "", "Pixel"));
        String code = awaitValue("verification code", () -> ShadowBriveRaInterface.verificationCodeSentTo(SELF));
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.authorize(code));
        awaitCall("onUserLoggedIn");
    }

    /**
     * Runs the main looper, its clock going 100 ms a turn (for the engine's delayed posts), until
     * the condition holds; fails after 15 s.
     */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T> T awaitValue(String what, Supplier<T> value) {
        Object[] box = new Object[1];
        await(what, () -> (box[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /** The arguments of the first recorded call of the method not taken yet (it is taken). */
    Object[] awaitCall(String method) {
        return awaitValue(method, () -> {
            synchronized (calls) {
                for (int i = 0; i < calls.size(); i++) {
                    if (calls.get(i)[0].equals(method)) return calls.remove(i);
                }
            }
            return null;
        });
    }
}
