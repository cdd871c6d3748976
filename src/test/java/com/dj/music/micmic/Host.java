/*
 * Stands in for Android around the app's screens and services in each test. It builds AudioService
 * and AudioCacheService once and registers them for the binds the app makes; any other started
 * service is made on its first delivery. run pulls started intents from the application shadow and
 * loops the main looper, the queued background tasks and the services' loopers until all are idle.
 * start only hands the intents over. The constructor clears process-wide statics first, so a Host
 * must be made before any screen launches.
 */
package com.dj.music.micmic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Plays Android's part for the tests: it binds the app's services as Android binds them, hands
 * the services what the app starts, and runs the main thread. Every track lasts TRACK_MILLIS.
 */
final class Host {
    /**
     * Every fake track lasts 5000 ms, so a seek bar's max is 5000 and the total time shows 0:05.
     */
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Services other than the two built ones, keyed by class name and made once by service.
     */
    private final Map<String, Service> startedServices = new HashMap<>();
    /**
     * AsyncTask work queued by the overridden executor and taken out one task per turn of run.
     */
    private final Queue<Runnable> background = new ArrayDeque<>();
    /** The actions of the intents handed to the services, in turn. */
    final List<String> delivered = new ArrayList<>();
    /**
     * The bind intents are kept so that run and start can skip them among the started intents.
     */
    private final Intent startBind;
    private final Intent cacheBind;
    ActivityController<? extends Activity> controller;
    /** While set, each track fails as it starts to play. */
    boolean failing;

    /**
     * newProcess must run before the services are built, so they start from empty statics.
     */
    Host() {
        newProcess();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Every media source reports the same length. While failing is set, each track gets an
        // error scheduled 100 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            if (failing) {
                info.scheduleErrorAtOffset(100, 1, -1004);
            }
            return info;
        });
        // Background work waits for the main thread to be idle, and then runs on this thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        startBind = new Intent("com.dj.music.micmic.audio.action.START", null, app, AudioService.class);
        cacheBind = new Intent(app, AudioCacheService.class);
        bind(startBind, audioService);
        // The play action is bound to the same AudioService instance as the start action.
        bind(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
        bind(cacheBind, cacheService);
    }

    /**
     * Each test is a new process: the statics that outlive a Robolectric test (the support
     * library's broadcast manager, with the receivers of earlier tests' screens, and the app's own
     * registries) start empty.
     */
    private static void newProcess() {
        try {
            // Clearing the singleton makes the next getInstance build a manager with no receivers
            // left from earlier screens.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");
            caches.setAccessible(true);
            caches.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            // A missing field fails the test at once rather than letting it run on old state.
            throw new AssertionError(e);
        }
        Audio528831_PlaylistManager.setLoadedPlaylist(null);
        Audio528337_PlaylistManager.setCurrent(null);
    }

    private void bind(Intent intent, Service service) {
        // Registers the service's binder for this intent, so a bindService with a matching intent
        // connects to this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Saves the playlist Audio528337's manager loads, with these tracks, as if saved just now. */
    void savePlaylist528337(AudioItem... tracks) throws Exception {
        Playlist playlist = new Playlist(java.util.Arrays.asList(tracks));
        // The id is fixed so tests can compare it with the player's playlist id.
        playlist.id = "Audio528337/playlist_968851_591227_528337";
        new Playlist.PlaylistFile(playlist).save(app, "Audio528337_playlist.json");
    }

    /** Opens a screen as its launcher entry does, and runs what it starts. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
        // setup takes the screen through create, start and resume. run then delivers whatever the
        // screen started.
        controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return (T) controller.get();
    }

    /** Rotates the screen: it is made again with its saved state. */
    Activity rotate() {
        // The new instance gets the old one's saved state and replaces it in the controller.
        controller = controller.recreate();
        run();
        return controller.get();
    }

    /**
     * Runs the main thread, the background work and the started services, until nothing is left.
     * An intent service does its work on its own thread, as on a device. The shadow lists bound
     * intents with the started ones: the binds are left out, and an intent that was both started
     * and bound is delivered once.
     */
    void run() {
        // Compared by reference: the same Intent object coming back right after it was handled is
        // not delivered a second time.
        Intent last = null;
        while (true) {
            // Each turn drains the main looper first, so results posted by the last task or intent
            // are seen before the next one.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            if (!background.isEmpty()) {
                // One background task per turn, so the main-thread work it posts runs before the
                // next task.
                background.remove().run();
            } else if ((next = shadowOf(app).getNextStartedService()) != null) {
                // filterEquals compares action, data, type, component and categories but not
                // extras, so any intent matching a bind intent is skipped.
                if (next != last && !next.filterEquals(startBind) && !next.filterEquals(cacheBind)) {
                    deliver(next);
                }
                last = next;
            } else {
                // Each made service's own looper is drained. mServiceLooper is read from the
                // service object by reflection.
                for (Service service : startedServices.values()) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
                // Returns only when the main looper is idle and no started intent waits. Otherwise
                // the loop goes round again.
                if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
        }
    }

    /** Hands the started services their intents, without waiting for their threads. */
    void start() {
        // One idle queues the intents the main thread starts. The services' loopers are not
        // drained here, so their work is left to their own threads.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (!next.filterEquals(startBind) && !next.filterEquals(cacheBind)) {
                deliver(next);
            }
        }
    }

    /** Runs the main thread until the condition holds, as the services' threads go on. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 checks 10 ms apart, about five seconds. The main looper is idled between
        // checks so posted updates land.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Waited in vain");
        }
    }

    /** Lets time pass on the main thread, and runs what it starts. */
    void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Each delivery is recorded by its action, or by the target class name when there is none.
        delivered.add(intent.getAction() != null ? intent.getAction() : name);
        if (name.equals(AudioService.class.getName())) {
            // The two built services always get startId 1. Others get the number of deliveries so
            // far as their startId.
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            service(name).onStartCommand(intent, 0, delivered.size());
        }
    }

    /** The one instance of a started service, made when it is first started. */
    Service service(String name) {
        // computeIfAbsent makes the service once. Later starts reuse it, as Android reuses a
        // running service.
        return startedServices.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** An intent service's work, done on this thread; a cancel goes through onStartCommand. */
    static void handle(Service service, Intent intent) {
        // Intents whose action ends in action.CANCEL skip the work method and go to onStartCommand
        // instead.
        if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
            service.onStartCommand(intent, 0, 1);
            return;
        }
        try {
            // getDeclaredMethod searches only the service's own class, so that class must declare
            // onHandleIntent itself.
            Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows that are laid out are found. A position not laid out gives null.
        return list.getLayoutManager().findViewByPosition(index);
    }

    void tapRow(Activity screen, int index) {
        row(screen, index).performClick();
        run();
    }

    void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** The context menu a long press on a row opens. */
    static ContextMenuBuilder contextMenu(Activity screen, int index) {
        // The menu is filled through the row's createContextMenu, which calls its context-menu
        // listener without any long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of a row's context menu with the given label, and runs what it starts. */
    void choose(Activity screen, int index, int labelResId) {
        chooseOnly(screen, index, labelResId);
        run();
    }

    /** Chooses the entry of a row's context menu with the given label. */
    static void chooseOnly(Activity screen, int index, int labelResId) {
        ContextMenuBuilder menu = contextMenu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by shown title against the resource string, not by item id, so
            // the label must match exactly.
            if (item.getTitle().toString().equals(screen.getString(labelResId))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // A missing entry fails with the label and the row index.
        throw new AssertionError("No " + screen.getString(labelResId) + " in the menu of row " + index);
    }

    /** Saves a picture of a view as target/screens/NAME.png. */
    static void savePicture(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already have a non-zero
        // width and height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The folders are made first. The result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
