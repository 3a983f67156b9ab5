package com.melvanex.Quran;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.arabiclexicon.holyquran.RecitationHost;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the services the app starts (MusicService, DownloadService) as Android would, in order,
 * with the recitation host's stand-in (stubs/) behind Utils.BASE_URL. MediaPlayer plays nothing
 * by itself: each source the tests make playable lasts one second, and the sources set on the
 * player are logged in {@link #played} under their labels.
 */
final class Services {
    static RecitationHost host;
    static File folder;
    static MusicService music;
    static final List<String> played = new ArrayList<String>();
    private static final Map<DataSource, String> labels = new HashMap<DataSource, String>();
    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<DataSource, ShadowMediaPlayer.MediaInfo>();

    private Services() {
    }

    static void setUp() throws IOException {
        folder = Files.createTempDirectory("host").toFile();
        host = new RecitationHost(folder, 0);
        Utils.BASE_URL = host.url();
        music = null;
        played.clear();
        labels.clear();
        media.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(labels.get(source));
            return media.get(source);
        });
        // The chapter screen reads the commentary folder that the first start unpacks.
        new File(Nav.app().getFilesDir(), "commentaries").mkdirs();
    }

    /** Leaves no playback or download state behind for the next test. */
    static void tearDown() {
        host.stop();
        SharedPreferencesUtil.saveBothLang(Nav.app(), false);
        MusicService.setRepeatCount(1);
        for (int i = 0; i < 5; i++)
            MusicService.stop(Nav.app()); // each stop takes one finished pass back
        MusicService.setChapter(0);
        MusicService.setVerse(0);
        Utils.downloading = false;
        for (boolean[] chapters : Utils.chapters_downloading)
            Arrays.fill(chapters, false);
        for (boolean[][] chapters : Utils.tmp_verses)
            for (boolean[] verses : chapters)
                Arrays.fill(verses, false);
    }

    static String url(int reciter, int chapter, int verse) {
        return Utils.BASE_URL + String.format("%s/%03d%03d.mp3", Utils.reciters_urls[reciter], chapter, verse);
    }

    /** Puts the verses' files on the host. */
    static void host(int reciter, int chapter, int... verses) throws IOException {
        File dir = new File(folder, Utils.reciters_urls[reciter]);
        dir.mkdirs();
        for (int verse : verses)
            Files.write(new File(dir, String.format("%03d%03d.mp3", chapter, verse)).toPath(), new byte[] {1, 2, 3});
    }

    /** Makes a source playable (one second long) under a label. */
    static void playable(String source, String label, int prepareMs) {
        DataSource key = DataSource.toDataSource(source);
        labels.put(key, label);
        media.put(key, new ShadowMediaPlayer.MediaInfo(1000, prepareMs));
    }

    /** Makes verses from..to of the host playable, labelled "reciter/chapter:verse". */
    static void playable(int reciter, int chapter, int from, int to) {
        for (int verse = from; verse <= to; verse++)
            playable(url(reciter, chapter, verse), reciter + "/" + chapter + ":" + verse, 100);
    }

    /** Runs the services started so far, and those they start in turn. */
    static void run() {
        Nav.idle();
        Intent intent;
        while ((intent = shadowOf(Nav.app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(MusicService.class.getName())) {
                if (music == null)
                    music = Robolectric.buildService(MusicService.class, intent).create().get();
                music.onStartCommand(intent, 0, 1);
            } else if (name.equals(DownloadService.class.getName())) {
                Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
            }
            Nav.idle();
        }
    }

    /** Lets time pass (playback, timers), running the services started meanwhile. */
    static void pass(int ms) {
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            run();
        }
    }
}
