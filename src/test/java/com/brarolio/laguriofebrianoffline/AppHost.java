package com.brarolio.laguriofebrianoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's host under Robolectric: it does what Android does around the app. It opens the
 * launcher screen on a device with its storage mounted, creates each service once per class when it is started or bound, hands
 * started intents to onStartCommand in order and bound clients the binder from onBind, destroys
 * services once stopped and unbound, tells the MediaPlayer what the bundled tracks are, and runs
 * the main looper, the AsyncTasks and the IntentService workers until the app is quiet.
 */
public final class AppHost {
    /**
     * Replaced whenever the application changes, so no state crosses from one test to the next.
     */
    private static AppHost current;

    private static final class Hosted {
        final ServiceController<? extends Service> controller;
        /**
         * One binder per distinct intent. FilterComparison compares action, data, type, component
         * and categories, but not extras.
         */
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        boolean started;
        /**
         * What the last onUnbind returned. True asks for onRebind on the next bind.
         */
        boolean rebind;
        /**
         * Start ids count 1, 2, 3 per hosted instance. A newly created service starts again at 1.
         */
        int lastStartId;

        Hosted(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    /**
     * AsyncTasks run here, one at a time as AsyncTask's default executor does, so the host can
     * wait for them.
     */
    private static final class Background implements Executor {
        /**
         * Daemon, so a task still running does not keep the JVM from exiting.
         */
        final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        });
        final AtomicInteger pending = new AtomicInteger();
        final AtomicInteger done = new AtomicInteger();

        @Override
        public void execute(Runnable task) {
            pending.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    // done rises before pending falls, so once pending reads 0 the finished task
                    // is already counted.
                    done.incrementAndGet();
                    pending.decrementAndGet();
                }
            });
        }

        /**
         * Waits up to 30 s for queued tasks. Returns true when any task finished meanwhile, which
         * settle takes as progress.
         */
        boolean awaitIdle() throws InterruptedException {
            int before = done.get();
            long deadline = System.currentTimeMillis() + 30000;
            while (pending.get() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(2);
            }
            return done.get() != before;
        }
    }

    final Application app;
    private final Map<ComponentName, Hosted> services = new LinkedHashMap<>();
    private final Map<ServiceConnection, ComponentName> bindings = new LinkedHashMap<>();
    private final Background background = new Background();
    private ActivityController<? extends Activity> screen;

    private AppHost(Application app) {
        this.app = app;
        // Set before any AsyncTask runs, so every task goes through background and settle can wait
        // for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Mounted storage lets code that writes to external storage, such as SetRingtoneService,
        // run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        registerBundledTracks();
    }

    /**
     * The host of the running app; each test's application gets its own.
     */
    public static AppHost get() {
        Application app = RuntimeEnvironment.getApplication();
        if (current == null || current.app != app) {
            current = new AppHost(app);
        }
        return current;
    }

    /**
     * Opens the launcher screen that the manifest names, through its lifecycle, and waits until
     * the app is quiet.
     */
    public Activity launch() {
        // Resolved through the package manager, so it opens whichever activity the manifest marks
        // as the launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        try {
            Class<? extends Activity> screenClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, postCreate and resume, and makes the window visible.
            screen = Robolectric.buildActivity(screenClass, main).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return screen.get();
    }

    public Activity screen() {
        return screen.get();
    }

    /**
     * A configuration change such as a rotation: the screen is saved, destroyed and created again.
     */
    public Activity recreate() {
        screen.recreate();
        settle();
        return screen.get();
    }

    /**
     * The user leaves the screen (it stops) and comes back to it.
     */
    public void leave() {
        screen.pause().stop();
        settle();
    }

    public void comeBack() {
        screen.restart().start().resume();
        settle();
    }

    /**
     * Closes the screen and destroys every service, as when the app's process ends.
     */
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        settle();
        // Iterates a copy, because unbind removes from bindings.
        for (ServiceConnection connection : new ArrayList<>(bindings.keySet())) {
            unbind(connection);
        }
        // Every service goes, bound or not. The map is then emptied, so a later start creates new
        // instances.
        for (Hosted hosted : new ArrayList<>(services.values())) {
            hosted.controller.destroy();
        }
        services.clear();
        settle();
    }

    /**
     * Lets time pass on the main thread (playback, timers), then waits until the app is quiet.
     */
    public void advance(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Moves the paused main clock on and runs what falls due, delayed posts included.
        main.idleFor(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /**
     * A tap on a view of the screen.
     */
    public void tap(int viewId) {
        screen.get().findViewById(viewId).performClick();
        settle();
    }

    public void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /**
     * Picks an item of the options menu (in the toolbar, its overflow or a submenu).
     */
    public void pickMenu(int itemId) {
        Toolbar toolbar = screen.get().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    public Menu optionsMenu() {
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * A long press on a row, then a pick from its context menu by the item's title.
     */
    public void pickTrackMenu(int position, int titleId) {
        // Takes the latest dialog as the track menu. Items are matched by visible title, and a
        // missing title throws AssertionError.
        row(position).performLongClick();
        settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String title = app.getString(titleId);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("No " + title + " in the track menu");
    }

    public View row(int position) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Null for a position that is not laid out, e.g. one scrolled off screen.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * The running instance of a service class, or null when none runs.
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        // Keyed by component, so only an instance this host created is found.
        Hosted hosted = services.get(new ComponentName(app, serviceClass));
        return hosted == null ? null : serviceClass.cast(hosted.controller.get());
    }

    /**
     * Runs the app until nothing is left to do now: started intents delivered, main looper idle,
     * background work done.
     */
    public void settle() {
        try {
            // At most 1000 rounds. Work that keeps making work due now, such as a runnable
            // reposting itself with no delay, ends in IllegalStateException.
            for (int round = 0; round < 1000; round++) {
                boolean busy = deliverStarts();
                ShadowLooper main = shadowOf(Looper.getMainLooper());
                if (!main.isIdle()) {
                    main.idle();
                    busy = true;
                }
                busy |= background.awaitIdle();
                busy |= idleWorkers();
                // Services are stopped only once the main looper is idle. While it still has work,
                // the round just counts as busy.
                busy |= !main.isIdle() || stopFinishedServices();
                // A start queued during this round keeps the loop going even if nothing else ran.
                if (!busy && shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the call still fails as not quiet.
            Thread.currentThread().interrupt();
        }
        throw new IllegalStateException("The app did not become quiet");
    }

    boolean bind(Intent intent, ServiceConnection connection) {
        final ComponentName name = resolve(intent);
        // As with bindService, false when the intent names no enabled service.
        if (name == null) {
            return false;
        }
        // Binding creates the service if no start has already.
        Hosted hosted = hosted(name, intent);
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        IBinder binder = hosted.binders.get(key);
        if (binder == null) {
            // onBind runs once per distinct intent. Later binds with an equal intent get the
            // stored binder.
            binder = hosted.controller.get().onBind(intent);
            hosted.binders.put(key, binder);
        } else if (hosted.rebind && !bindings.containsValue(name)) {
            hosted.controller.get().onRebind(intent);
        }
        bindings.put(connection, name);
        final IBinder boundBinder = binder;
        // Delivered later on the main looper. A connection unbound before then is never told.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (name.equals(bindings.get(connection))) {
                connection.onServiceConnected(name, boundBinder);
            }
        });
        return true;
    }

    void unbind(ServiceConnection connection) {
        ComponentName name = bindings.remove(connection);
        if (name == null) {
            // Also thrown for a connection that was never bound or is already unbound.
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        Hosted hosted = services.get(name);
        // onUnbind runs only when the last client of this service leaves, once per binder intent.
        // rebind keeps the last answer.
        if (hosted != null && !bindings.containsValue(name)) {
            for (Intent.FilterComparison key : hosted.binders.keySet()) {
                hosted.rebind = hosted.controller.get().onUnbind(key.getIntent());
            }
        }
    }

    /**
     * The service an intent names, or null when there is none or it is disabled.
     */
    private ComponentName resolve(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private Hosted hosted(ComponentName name, Intent intent) {
        Hosted hosted = services.get(name);
        if (hosted == null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(name.getClassName()).asSubclass(Service.class);
                // Created on the first start or bind, with that intent.
                hosted = new Hosted(Robolectric.buildService(serviceClass, intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, hosted);
        }
        return hosted;
    }

    private boolean deliverStarts() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = resolve(intent);
            if (name == null) {
                // An intent that names no service is dropped.
                continue;
            }
            Hosted hosted = hosted(name, intent);
            Service service = hosted.controller.get();
            hosted.started = true;
            // A new start revives a service that stopped itself. Without clearing Robolectric's
            // flag, the next check would destroy it at once.
            ReflectionHelpers.setField(Shadow.extract(service), "selfStopped", false);
            // Flags are always 0.
            service.onStartCommand(intent, 0, ++hosted.lastStartId);
            delivered = true;
        }
        return delivered;
    }

    /**
     * Waits for the IntentService workers and other background loopers to finish their messages.
     */
    private boolean idleWorkers() {
        boolean any = false;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // A looper whose thread has ended, e.g. a finished IntentService, is skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                ShadowPausedLooper shadow = Shadow.extract(looper);
                if (!shadow.isIdle()) {
                    shadow.idle();
                    any = true;
                }
            }
        }
        return any;
    }

    /**
     * A service that stopped itself, or was never started, goes once no client is bound.
     */
    private boolean stopFinishedServices() {
        boolean stopped = false;
        // Iterates a copy, because stopped services are removed from the map.
        for (Map.Entry<ComponentName, Hosted> entry : new ArrayList<>(services.entrySet())) {
            Hosted hosted = entry.getValue();
            Service service = hosted.controller.get();
            // Only stopSelf clears started. A service that is started and never stops itself
            // stays, however long it is idle.
            if (hosted.started && shadowOf(service).isStoppedBySelf()) {
                hosted.started = false;
            }
            if (!hosted.started && !bindings.containsValue(entry.getKey())) {
                hosted.controller.destroy();
                services.remove(entry.getKey());
                stopped = true;
            }
        }
        return stopped;
    }

    /**
     * Gives Robolectric's MediaPlayer each bundled WAV track with its real length. A file
     * descriptor is known by its file's size and the offset in it, so any descriptor opened on a
     * bundled track finds its info.
     */
    private void registerBundledTracks() {
        // Each openFd gives a new descriptor, so entries are keyed by file size and offset
        // instead, e.g. "fd:52000@4096". A descriptor whose size can't be read gets -1 and matches
        // nothing.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd:" + fileSize(fd) + "@" + offset);
        for (String path : assetFiles("")) {
            // Assets stored compressed can't be opened this way and are skipped.
            try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
                int duration = wavDurationMs(afd.getFileDescriptor(), afd.getStartOffset());
                // Non-WAV assets give -1 and are left out.
                if (duration > 0) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                            new ShadowMediaPlayer.MediaInfo(duration, 0));
                }
            } catch (IOException e) {
                // not a plain stored file: no track
            }
        }
    }

    private List<String> assetFiles(String folder) {
        List<String> files = new ArrayList<>();
        try {
            for (String name : app.getAssets().list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                List<String> inside = assetFiles(path);
                // A name that lists nothing is taken as a file.
                if (inside.isEmpty()) {
                    files.add(path);
                } else {
                    files.addAll(inside);
                }
            }
        } catch (IOException e) {
            // not a folder
        }
        return files;
    }

    private static FileChannel channel(FileDescriptor fd) {
        // The stream is left open: closing it would close the app's descriptor.
        return new FileInputStream(fd).getChannel();
    }

    private static long fileSize(FileDescriptor fd) {
        try {
            return channel(fd).size();
        } catch (IOException e) {
            return -1;
        }
    }

    private static int wavDurationMs(FileDescriptor fd, long offset) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Reads at the track's offset without moving the descriptor's position.
        channel(fd).read(header, offset);
        // Fewer than 44 bytes, or other tags at bytes 0 and 8, mean it is not taken as a WAV
        // track.
        if (header.position() < 44 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) {
            return -1;
        }
        // The byte rate is at byte 28 and the data size at byte 40 of the header, both
        // little-endian.
        int byteRate = header.getInt(28);
        int dataSize = header.getInt(40);
        // Computed in long to avoid overflow: 441000 data bytes at 176400 bytes/s give 2500 ms.
        return (int) (dataSize * 1000L / byteRate);
    }

    /**
     * What the screen shows: the toolbar title, each list row, the player bar's title and times,
     * and which of its buttons show.
     */
    public String describeScreen() {
        Activity activity = screen.get();
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(activity.getActionBar().getTitle()).append('\n');
        ViewGroup list = activity.findViewById(R.id.recycler);
        out.append("Tracks:\n");
        // Only the rows laid out now, numbered from 1 in view order, not by playlist position.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("  ").append(i + 1).append(". ").append(texts(list.getChildAt(i))).append('\n');
        }
        out.append("Player: ").append(text(activity, R.id.track_title)).append("  ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
        out.append("Buttons:");
        ViewGroup controls = activity.findViewById(R.id.music_controls);
        // Only image buttons that are shown, in layout order, named by content description.
        for (View button : buttons(controls, new ArrayList<>())) {
            if (button.isShown()) {
                out.append(' ').append(button.getContentDescription());
            }
        }
        return out.append('\n').toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // A text view gives its text. A group joins its children's non-empty texts with " | ",
        // depth first.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    joined.append(joined.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return joined.toString();
    }

    private static List<View> buttons(ViewGroup group, List<View> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageButton) {
                found.add(child);
            } else if (child instanceof ViewGroup) {
                buttons((ViewGroup) child, found);
            }
        }
        return found;
    }

    /**
     * Draws the screen into a PNG file (needs Robolectric's native graphics).
     */
    public File writeScreenshot(File file) throws IOException {
        View decor = screen.get().getWindow().getDecorView();
        // The screen must be laid out first, because a zero size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
