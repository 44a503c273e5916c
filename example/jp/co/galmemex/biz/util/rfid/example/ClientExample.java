/*
 * Drives MainService the way another app would, inside a Robolectric test: it binds, sends hello
 * with an event binder, then plays a script read line by line that builds DotrReaderStandIn
 * readers, adds tags, presses triggers, powers readers off and sends calls. Each transaction is
 * submitted to a single-thread executor while the main thread keeps pumping the main looper, so
 * service work posted to that looper can finish while the call waits. pump keeps the looper clock
 * in step with wall time, so delays and timeouts in the service play out as on a device. At the
 * end it unbinds, destroys the service and clears reader and tag state.
 */
package jp.co.galmemex.biz.util.rfid.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.rscja.deviceapi.RFIDWithUHFBLE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;
import jp.co.galmemex.biz.util.rfid.tss.MainService;
import jp.co.ralnelia.uhfrfid.standin.DotrReaderStandIn;

/**
 * A client of MainService as another app would be, with Robolectric as the host: it binds the service, says
 * hello, sends the calls of the input file (system property client.input) and prints each reply and event.
 * Calls go out on a binder thread while this (main) thread runs the main looper in step with the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {
    /**
     * One thread, so transactions go out in script order, one at a time, and never on the thread
     * that runs the looper.
     */
    private final ExecutorService binderThread = Executors.newSingleThreadExecutor();
    /**
     * Wall-clock nanos up to which the looper clock has been advanced; pump moves it forward in
     * whole milliseconds only.
     */
    private long pumped = System.nanoTime();

    @Test
    public void run() throws Exception {
        List<String> input = Files.readAllLines(Paths.get(System.getProperty("client.input")), StandardCharsets.UTF_8);
        List<DotrReaderStandIn> readers = new ArrayList<>();
        // After an sr7 line, tag, trigger and poweroff lines go to RFIDWithUHFBLE; after a reader
        // line they go to the last reader added.
        boolean sr7 = false;

        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainService.class);
        // onBind on the service instance returns the same binder a bound client would receive.
        IBinder service = controller.get().onBind(intent);
        // Every event transaction carries the interface token and then two strings, which are
        // printed; the code is ignored and true is always returned.
        Binder events = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(ExternalServiceStub.DESCRIPTOR);
                System.out.println("event " + data.readString() + " " + data.readString());
                return true;
            }
        };
        // hello sends an empty JSON array and the events binder, which the service uses for all
        // later events.
        System.out.println("hello -> " + transact(service, ExternalServiceStub.TRANSACTION_HELLO, p -> {
            p.writeString("[]");
            p.writeStrongBinder(events);
        }));

        for (String line : input) {
            // At most three fields, so the call arguments keep their spaces: "call foo [1, 2]"
            // gives {"call", "foo", "[1, 2]"}.
            String[] w = line.trim().split("\\s+", 3);
            switch (w[0]) {
                // A blank line trims to "" and splits into one empty word.
                case "":
                    break;
                case "reader":
                    readers.add(new DotrReaderStandIn(w[1], w[2]));
                    sr7 = false;
                    break;
                case "sr7":
                    DotrReaderStandIn.bond(w[1], w[2]);
                    sr7 = true;
                    break;
                case "tag": {
                    // Split fully: f[1] is the EPC hex and each later word is key=value; "tag
                    // 3000AABB tid=E2 user=00" gives kv {tid=E2, user=00}. A word without '='
                    // makes substring throw.
                    String[] f = line.trim().split("\\s+");
                    Map<String, String> kv = new HashMap<>();
                    for (int i = 2; i < f.length; i++)
                        kv.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
                    // RFIDWithUHFBLE gets the first 4 hex digits apart from the rest, and a
                    // missing access or kill becomes "0"; a reader gets missing keys as null. With
                    // no reader line yet, readers.get throws.
                    if (sr7)
                        RFIDWithUHFBLE.putTag(f[1].substring(0, 4), f[1].substring(4), kv.get("tid"), kv.get("user"),
                                kv.getOrDefault("access", "0"), kv.getOrDefault("kill", "0"));
                    else
                        readers.get(readers.size() - 1).addTag(f[1], kv.get("tid"), kv.get("user"), kv.get("access"), kv.get("kill"));
                    break;
                }
                case "call": {
                    // A call line without arguments sends an empty JSON array.
                    String args = w.length > 2 ? w[2] : "[]";
                    System.out.println("call " + w[1] + " " + args);
                    System.out.println("reply " + transact(service, ExternalServiceStub.TRANSACTION_CALL, p -> {
                        p.writeString(w[1]);
                        p.writeString(args);
                    }));
                    break;
                }
                case "trigger":
                    if (sr7)
                        RFIDWithUHFBLE.pressTrigger();
                    else
                        readers.get(readers.size() - 1).pressTrigger();
                    break;
                case "poweroff":
                    if (sr7)
                        RFIDWithUHFBLE.powerOff();
                    else
                        readers.get(readers.size() - 1).powerOff();
                    break;
                case "wait":
                    // Pumps until w[1] milliseconds of wall time have passed, so events due in
                    // that span are delivered and printed.
                    for (long end = System.nanoTime() + Long.parseLong(w[1]) * 1_000_000; System.nanoTime() < end; )
                        pump();
                    break;
                default:
                    // Words starting with # are comments; any other unknown word ends the run with
                    // an exception.
                    if (!w[0].startsWith("#"))
                        throw new IllegalArgumentException("Unknown input line: " + line);
            }
        }

        // Unbind comes first, and the pump after it delivers what the unbind posted before the
        // service is destroyed.
        controller.get().onUnbind(intent);
        System.out.println("unbound");
        pump();
        controller.destroy();
        binderThread.shutdownNow();
        // RFIDWithUHFBLE tags are cleared so they do not carry into a later run.
        readers.forEach(DotrReaderStandIn::close);
        RFIDWithUHFBLE.clearTags();
    }

    /** One transaction from the binder thread; returns the reply's string. */
    private String transact(IBinder binder, int code, Consumer<Parcel> args) throws Exception {
        // Both parcels are obtained and recycled on the binder thread; the interface token goes
        // first, then the caller's arguments.
        Future<String> f = binderThread.submit(() -> {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ExternalServiceStub.DESCRIPTOR);
                args.accept(data);
                binder.transact(code, data, reply, 0);
                // Rethrows an exception the service wrote into the reply; f.get then delivers it
                // wrapped in an ExecutionException.
                reply.readException();
                return reply.readString();
            } finally {
                data.recycle();
                reply.recycle();
            }
        });
        // The main thread must keep pumping here: if the service posts to the main looper and
        // waits for it, a blocking get would never return.
        while (!f.isDone())
            pump();
        return f.get();
    }

    /** Runs the main looper, its clock advanced by the real time since the last run. */
    private void pump() throws InterruptedException {
        // Whole milliseconds only: 12.7 ms since pumped gives ms = 12 and advances pumped by
        // 12,000,000 ns, leaving 0.7 ms for the next run, so the looper clock never runs ahead of
        // real time.
        long ms = (System.nanoTime() - pumped) / 1_000_000;
        pumped += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The short sleep keeps wait loops and transaction waits from spinning.
        Thread.sleep(5);
    }
}
