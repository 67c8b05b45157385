package com.garnenia.sbot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PackageBuilder;
import stubs.VendorServer;

/**
 * Runs the app under Robolectric against the vendor server's stand-in on loopback. The device's
 * part is set up before each test: mounted external storage with free space, and, as from API 33
 * on, no storage permission. The app keeps its folders and databases in statics, which are pointed at
 * each test's new folders.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final VendorServer SERVER = startServer();

    private static VendorServer startServer() {
        try {
            VendorServer server = new VendorServer();
            server.start(0);
            System.setProperty("garnenia.server", server.url());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        LBXExternalStorage.EXTERNAL_APP_DIRECTORY = app.getExternalFilesDir(null);
        Constructor<LBXDbManager> manager = LBXDbManager.class.getDeclaredConstructor();
        manager.setAccessible(true);
        setStatic("mManager", manager.newInstance());
        setStatic("mUserDatabase", LBXUserDatabase.open());
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = LBXDbManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out");
    }

    /** Runs the work while the server stand-in is down, as with no connection. */
    static void withServerDown(Runnable work) throws Exception {
        int port = SERVER.port();
        SERVER.stop();
        try {
            work.run();
        } finally {
            SERVER.start(port);
        }
    }

    /** Unpacks packages built by the stand-in's builder into the app's external files folder. */
    static void installPackages(String... codes) throws Exception {
        installPackages(LBXExternalStorage.EXTERNAL_APP_DIRECTORY, "20240101", codes);
    }

    static void installPackages(File dir, String version, String... codes) throws Exception {
        dir.mkdirs();
        for (String code : codes) {
            String outline;
            try (InputStream in = AppTest.class.getResourceAsStream("/stubs/packages/" + code + ".txt")) {
                outline = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] zip = new PackageBuilder(outline).zip(code, version);
            try (ZipInputStream entries = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
                for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                    try (FileOutputStream out = new FileOutputStream(new File(dir, entry.getName()))) {
                        entries.transferTo(out);
                    }
                }
            }
        }
    }

    /** Starts the launcher and accepts the EULA, as on a first start. */
    static LBXIndexActivity startIndexAcceptingEula() {
        ActivityController<LBXIndexActivity> controller =
                Robolectric.buildActivity(LBXIndexActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        LBXIndexActivity index = controller.get();
        waitFor(() -> shadowOf(index).peekNextStartedActivityForResult() != null);
        Intent eula = shadowOf(index).getNextStartedActivityForResult().intent;
        shadowOf(index).getNextStartedActivity();
        shadowOf(index).receiveResult(eula, Activity.RESULT_OK, null);
        return index;
    }

    /** The text of each row that a list shows, as a person reads it. */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        if (list.getAdapter() == null) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static String text(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                if (child.length() > 0) text.append(text.length() > 0 ? " / " : "").append(child);
            }
        }
        return text.toString();
    }
}
