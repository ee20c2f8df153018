package com.zenvevel;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The game as the tests drive it: started by AndroidHost, read where the JS side gets its calls. */
final class TestApp {
    private TestApp() {
    }

    /** Starts the game, answers its notification request, then the JS side says it is ready. */
    static ActivityController<MainActive> launch(boolean allowNotifications) throws Exception {
        ActivityController<MainActive> game = AndroidHost.start();
        AndroidHost.answerPermissionRequest(game.get(), allowNotifications);
        BlossomUtil.setJsReady();
        return game;
    }

    /** The scripts for the JS callbacks fns that reached the engine's bridge, in order. */
    static List<String> js(String... fns) {
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream().map(log -> log.msg)
                .filter(script -> Arrays.stream(fns).anyMatch(fn -> script.startsWith("window.jsb_callbacks." + fn + "(")))
                .collect(Collectors.toList());
    }

    /** The log messages of a tag, in order. */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", AndroidHost.runUntil(done, 20_000));
    }

    /** The unfinished WorkManager requests, read after every request queued before. */
    static List<WorkSpec> queued(Context context) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        WorkSpecDao dao = workManager.getWorkDatabase().workSpecDao();
        CompletableFuture<List<WorkSpec>> specs = new CompletableFuture<>();
        workManager.getWorkTaskExecutor().executeOnTaskThread(() -> specs.complete(
                dao.getAllUnfinishedWork().stream().map(dao::getWorkSpec).collect(Collectors.toList())));
        return specs.get();
    }
}
