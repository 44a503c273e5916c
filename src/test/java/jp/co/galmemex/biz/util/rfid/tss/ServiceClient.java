/*
 * Drives MainService the way a bound client would. The service is created through Robolectric and
 * its binder is taken from onBind. Every hello or call then goes out as a binder transaction on a
 * separate thread, while the test thread keeps advancing the main looper so that work the service
 * posts there can run. Replies are JSON text. Events the service sends to the event binder are
 * stored in arrival order as a name and a JSON array. All waiting goes through await, which pumps
 * the looper and fails after fifteen seconds.
 */
package jp.co.galmemex.biz.util.rfid.tss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;

/**
 * A bound client of MainService for the tests, as in ClientExample: calls go out on a binder thread while the
 * test (main) thread runs the main looper; every event is recorded as [name, args].
 */
final class ServiceClient {
    private static final long TIMEOUT_MS = 15_000;

    private final ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
    private final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainService.class);
    private final IBinder service = controller.get().onBind(intent);
    /**
     * A single thread, so transactions go out one at a time and never on the main looper thread,
     * which stays free to be pumped.
     */
    private final ExecutorService binderThread = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write because events arrive on binder threads while the test thread iterates the
     * list.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final Binder eventBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Rejects a transaction whose interface token is not the stub's descriptor.
            data.enforceInterface(ExternalServiceStub.DESCRIPTOR);
            String name = data.readString();
            try {
                // Event arguments come as JSON array text. Text that does not parse fails the test
                // through an AssertionError.
                events.add(new Object[]{name, new JSONArray(data.readString())});
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return true;
        }
    };
    /**
     * The time up to which the looper clock has been advanced. pump moves it forward only by whole
     * milliseconds.
     */
    private long pumped = System.nanoTime();
    /**
     * Lets close skip onUnbind once a test has already unbound.
     */
    private boolean bound = true;

    /** Says hello with these parameters (JSON array text) and the event binder; returns the service name. */
    String hello(String params) {
        return transact(ExternalServiceStub.TRANSACTION_HELLO, p -> {
            p.writeString(params);
            p.writeStrongBinder(eventBinder);
        });
    }

    /** Says hello and connects by this name pattern or address; waits for the Connected state. */
    void connect(String target) throws JSONException {
        hello("[]");
        // connect replies with a null result. The connection itself is confirmed by the state
        // event awaited below.
        assertEquals(JSONObject.NULL, result("connect", new JSONArray().put(target).toString()));
        // Searches the text of all state events received so far, so a Connected from any earlier
        // event also ends the wait.
        await(() -> events("onReaderStateChanged").toString().contains("Connected"));
    }

    /** Calls a function by name with its arguments as JSON array text; returns the reply object. */
    JSONObject call(String name, String args) throws JSONException {
        return new JSONObject(transact(ExternalServiceStub.TRANSACTION_CALL, p -> {
            p.writeString(name);
            p.writeString(args);
        }));
    }

    /** A call that must succeed; returns its result (JSONObject.NULL for none). */
    Object result(String name, String args) throws JSONException {
        JSONObject reply = call(name, args);
        assertTrue(name + " " + args + " -> " + reply, reply.has("result"));
        return reply.get("result");
    }

    /** A call that must fail; returns its error text. */
    String error(String name, String args) throws JSONException {
        JSONObject reply = call(name, args);
        assertTrue(name + " " + args + " -> " + reply, reply.has("error"));
        return reply.getString("error");
    }

    /** The arguments of every event with this name so far, in order. */
    List<JSONArray> events(String name) {
        List<JSONArray> list = new ArrayList<>();
        for (Object[] e : events)
            if (e[0].equals(name))
                list.add((JSONArray) e[1]);
        return list;
    }

    /** The EPCs of these tag events. */
    static List<String> epcs(List<JSONArray> tagEvents) throws JSONException {
        List<String> list = new ArrayList<>();
        for (JSONArray e : tagEvents)
            list.add(e.getString(0));
        return list;
    }

    /** An error text of the app's resources. */
    static String err(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper until at least count events with this name have come; returns them. */
    List<JSONArray> awaitEvents(String name, int count) {
        await(() -> events(name).size() >= count);
        return events(name);
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    void await(BooleanSupplier done) {
        // The timeout in ms becomes a nanoTime deadline: 15 000 ms gives 15 000 000 000 ns.
        long end = System.nanoTime() + TIMEOUT_MS * 1_000_000;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end)
                fail("Timed out; events: " + eventList());
            pump();
        }
    }

    /** Runs the main looper for this many ms. */
    void pumpFor(long ms) {
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; )
            pump();
    }

    /** onUnbind, as when the client unbinds; returns its answer (true asks for onRebind). */
    boolean unbind() {
        // Cleared before onUnbind, so close never unbinds a second time even if onUnbind throws.
        bound = false;
        boolean rebind = controller.get().onUnbind(intent);
        // Lets work that onUnbind posted to the main looper run before returning.
        pump();
        return rebind;
    }

    /** Unbinds if still bound and destroys the service. */
    void close() {
        if (bound)
            unbind();
        controller.destroy();
        // shutdownNow interrupts a transaction still in flight instead of waiting for it.
        binderThread.shutdownNow();
    }

    private String eventList() {
        StringBuilder b = new StringBuilder();
        for (Object[] e : events)
            b.append(e[0]).append(e[1]).append(' ');
        return b.toString();
    }

    private String transact(int code, Consumer<Parcel> args) {
        Future<String> f = binderThread.submit(() -> {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ExternalServiceStub.DESCRIPTOR);
                args.accept(data);
                // Flags 0 make this a two-way call, so the reply parcel holds the service's answer
                // when transact returns.
                service.transact(code, data, reply, 0);
                // Rethrows an exception the service wrote into the reply. It reaches the test
                // thread through f.get, wrapped in an AssertionError.
                reply.readException();
                return reply.readString();
            } finally {
                data.recycle();
                reply.recycle();
            }
        });
        // The test thread keeps pumping instead of blocking on get, because the service may need
        // the main looper to finish the call.
        await(f::isDone);
        try {
            return f.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, its clock advanced by the real time since the last run. */
    private void pump() {
        // Whole milliseconds since the last pump. The remainder stays in pumped for the next call:
        // for example, 7.6 ms elapsed idles the looper 7 ms and carries 0.6 ms forward.
        long ms = (System.nanoTime() - pumped) / 1_000_000;
        pumped += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            // Gives the binder and reader threads time to run between passes of the looper.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
