/*
 * Robolectric tests for three areas. The first covers how context elements combine, replace and
 * are removed. The second covers the parcel field format written by SessionStore and read back by
 * the holders, including rejection of a wrong header or length. The third runs LocationTask,
 * DispatchRunnable and ApiTaskRunnable kinds against small objects and checks what each run leaves
 * behind.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Parcel;

import app.coroutines.context.ContextElement;
import app.coroutines.context.ContinuationInterceptor;
import app.coroutines.context.CoroutineContext;
import app.coroutines.context.EmptyContext;
import app.coroutines.context.InterceptorKey;
import app.coroutines.context.Key;
import app.courier.bridge.ApiTaskRunnable;
import app.courier.bridge.DispatchRunnable;
import app.location.service.BinderHolder;
import app.location.service.IntentHolder;
import app.location.service.LocationTask;
import app.util.SessionStore;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * Anonymous keys compare by identity, so NAME, JOB and the inline key in the removal test are
     * three distinct keys.
     */
    private static final Key NAME = new Key() {
    };
    private static final Key JOB = new Key() {
    };

    private static class Named extends ContextElement {
        final String text;

        Named(Key key, String text) {
            super(key);
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Keyed by InterceptorKey, so plus treats it as the interceptor and keeps it in the outermost
     * position.
     */
    private static final class Dispatcher extends Named implements ContinuationInterceptor {
        Dispatcher() {
            super(InterceptorKey.instance, "Main");
        }
    }

    @Test
    public void contextsCombineWithInterceptorFirstAndSameKeyReplaced() {
        Named name = new Named(NAME, "isim");
        Named job = new Named(JOB, "iş");
        Dispatcher dispatcher = new Dispatcher();
        // The interceptor stays outermost and is folded last, so "Main" prints last: "[isim, iş,
        // Main]".
        CoroutineContext context = dispatcher.plus(name).plus(job);
        assertEquals("[isim, iş, Main]", context.toString());
        assertSame(dispatcher, context.get(InterceptorKey.instance));
        assertSame(name, context.get(NAME));

        Named other = new Named(NAME, "yeni");
        CoroutineContext replaced = context.plus(other);
        // The old NAME element is dropped and "yeni" goes in just before the interceptor, giving
        // "[iş, yeni, Main]".
        assertEquals("[iş, yeni, Main]", replaced.toString());
        assertSame(other, replaced.get(NAME));
        assertSame(replaced, replaced.plus(EmptyContext.instance));

        // Main does not match NAME, so only the left part is rebuilt without "yeni".
        assertEquals("[iş, Main]", replaced.minusKey(NAME).toString());
        // Once the left side becomes empty, minusKey returns the remaining element itself, the
        // dispatcher.
        assertSame(dispatcher, replaced.minusKey(NAME).minusKey(JOB));
        assertSame(EmptyContext.instance, dispatcher.minusKey(InterceptorKey.instance));
        // No level holds the key, so every minusKey returns its own left unchanged and the same
        // instance comes back.
        assertSame(replaced, replaced.minusKey(new Key() {
        }));
        // Without an interceptor, get walks to the leftmost element and finds nothing.
        assertNull(name.plus(job).get(InterceptorKey.instance));
        // Without an interceptor the elements print in the order they were added.
        assertEquals("[iş, isim]", job.plus(name).toString());
        assertSame(name, EmptyContext.instance.plus(name));
        assertSame(name, name.plus(EmptyContext.instance));
    }

    /**
     * Builds an object with id 20293 whose length is filled in last. withOtherField puts a field 2
     * holding a long in front of the Intent field 1, to check that a reader skips fields it does
     * not know. The parcel is rewound for reading.
     */
    private static Parcel written(Intent intent, boolean withOtherField) {
        Parcel parcel = Parcel.obtain();
        int object = SessionStore.beginObjectHeader(parcel, 20293);
        if (withOtherField) {
            int other = SessionStore.beginObjectHeader(parcel, 2);
            parcel.writeLong(99L);
            SessionStore.finishObjectHeader(parcel, other);
        }
        SessionStore.writeParcelable(parcel, 1, intent, 0);
        SessionStore.finishObjectHeader(parcel, object);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void intentHolderRoundTripsAndBinderHolderReadsBinder() {
        Parcel parcel = Parcel.obtain();
        new IntentHolder(new Intent("com.bridetra.kurye.TEST").putExtra("order_id", "7")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IntentHolder read = IntentHolder.CREATOR.createFromParcel(parcel);
        assertEquals("com.bridetra.kurye.TEST", read.intent.getAction());
        assertEquals("7", read.intent.getStringExtra("order_id"));

        assertEquals("A", IntentHolder.CREATOR.createFromParcel(written(new Intent("A"), true)).intent.getAction());
        // A null intent writes no field 1, and the holder is expected to read a null intent.
        assertNull(IntentHolder.CREATOR.createFromParcel(written(null, true)).intent);

        Binder binder = new Binder();
        Parcel binderParcel = Parcel.obtain();
        new BinderHolder(binder).writeToParcel(binderParcel, 0);
        binderParcel.setDataPosition(0);
        // Inside one process the read binder is expected to be the same object that was written.
        assertSame(binder, BinderHolder.CREATOR.createFromParcel(binderParcel).binder);
    }

    @Test
    public void parcelReaderRejectsWrongHeaderAndOverreadObject() {
        Parcel wrongHeader = Parcel.obtain();
        // The id 20294 does not match the object id 20293, so reading must throw.
        SessionStore.finishObjectHeader(wrongHeader, SessionStore.beginObjectHeader(wrongHeader, 20294));
        wrongHeader.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> IntentHolder.CREATOR.createFromParcel(wrongHeader));

        Parcel tooLong = Parcel.obtain();
        tooLong.writeInt(20293);
        // The claimed 400 bytes go past the end of an 8-byte parcel: 8 + 400 > 8.
        tooLong.writeInt(400);
        tooLong.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> IntentHolder.CREATOR.createFromParcel(tooLong));

        // The object claims 4 bytes but its one field is longer.
        Parcel overread = written(new Intent("A"), false);
        // Offset 4 is the object's length int, right after the header int at 0.
        overread.setDataPosition(4);
        overread.writeInt(4);
        overread.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> IntentHolder.CREATOR.createFromParcel(overread));
    }

    @Test
    public void libraryCallbacksActOnTheirObjects() {
        c0.i_2 rpc = new c0.i_2();
        new LocationTask(0, rpc).run();
        // Kind 0 is expected to fail the held task with the message "TIMEOUT".
        assertEquals("TIMEOUT", rpc.a.getException().getMessage());

        com.google.android.gms.common.internal.a_2 client = new com.google.android.gms.common.internal.a_2();
        J.m_2 connection = new J.m_2(client);
        new LocationTask(connection).run();
        assertTrue(connection.connected);
        A0.c_2 holder = new A0.c_2(2);
        holder.c_3 = connection;
        new LocationTask(2, holder).run();
        assertFalse(client.connected);
        // After connecting, kind 2 is expected to disconnect with a reason built from the client's
        // class name.
        assertEquals(client.getClass().getName() + " disconnecting because it was signed out.", client.disconnectReason);

        H.a_2[] result = new H.a_2[1];
        new LocationTask(new J.z_2(r -> result[0] = r)).run();
        assertEquals(4, result[0].a);
        assertThrows(NullPointerException.class, () -> new LocationTask(new J.j_2(), new J.C_2()).run());

        b0.a_2 wakeLock = new b0.a_2("konum");
        wakeLock.c = 3;
        new LocationTask(5, wakeLock).run();
        assertFalse(wakeLock.b());

        int[] calls = new int[1];
        c0.l_2 pending = new c0.l_2();
        new LocationTask(pending).run();
        pending.e = (c0.b_2) () -> calls[0]++;
        new LocationTask(pending).run();
        // One call after both runs: only the run made once a callback was set counts.
        assertEquals(1, calls[0]);

        android.content.SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("kuyruk", 0);
        new DispatchRunnable(3, new t.q_2("liste", preferences, ",", new ArrayDeque<>(Arrays.asList("a", "b")))).run();
        // Each queued entry is written followed by the separator, so "a" and "b" give "a,b,".
        assertEquals("a,b,", preferences.getString("liste", null));

        c0.i_2 handled = new c0.i_2();
        new DispatchRunnable(4, new y0.H_2(new Intent("MESAJ"), handled)).run();
        assertTrue(handled.a.isSuccessful());

        z.k job = new z.k(new A.p_2());
        new DispatchRunnable(5, job).run();
        assertEquals(1, job.runs);

        c0.i_2 done = new c0.i_2();
        Intent[] received = new Intent[1];
        Intent message = new Intent("MESAJ");
        new ApiTaskRunnable((y0.h_2) intent -> received[0] = intent, message, done, 4).run();
        assertSame(message, received[0]);
        assertTrue(done.a.isSuccessful());
        c0.i_2 failed = new c0.i_2();
        assertThrows(IllegalStateException.class, () -> new ApiTaskRunnable(
                (y0.h_2) intent -> { throw new IllegalStateException(); }, message, failed, 4).run());
        // A handler that throws passes the exception up, and the task is still expected to be
        // completed successfully.
        assertTrue(failed.a.isSuccessful());
    }
}
