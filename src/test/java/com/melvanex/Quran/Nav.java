package com.melvanex.Quran;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Moves through the app as Android does: starts activities from the intents the app sends,
 * resolving implicit ones through the manifest (and the provider's MIME types).
 */
public final class Nav {

    private Nav() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<Activity, ActivityController<?>>();

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The user leaves the activity: it is paused, stopped and destroyed. */
    public static void leave(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
        idle();
    }

    /** The user goes to another screen and comes back to this one. */
    public static void comeBack(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
        idle();
    }

    /**
     * The launcher's start of HomeActivity. Its first start unpacks the introduction and commentary
     * files; their AsyncTasks run at once here.
     */
    public static HomeActivity launch() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        return start(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), HomeActivity.class.getName()));
    }

    /** The intent of the next activity the app started, or null. */
    public static Intent next() {
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The component the manifest resolves an intent to. */
    public static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null)
            return intent.getComponent();
        Intent typed = new Intent(intent);
        typed.setDataAndType(intent.getData(), intent.resolveType(app().getContentResolver()));
        ResolveInfo info = app().getPackageManager().resolveActivity(typed, 0);
        assertNotNull("no activity for " + typed, info);
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Starts the next activity the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity follow() throws ClassNotFoundException {
        Intent intent = next();
        assertNotNull("no activity was started", intent);
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(resolve(intent).getClassName());
        return start(activity, intent);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }
}
