/*
 * Drives a talking book through the Now Reading tab as a user would, under Robolectric: sign in,
 * side-load books, open one from the bookshelf, then tap, touch and hold the player's controls and
 * read back the shown texts, the player's speech, its beeps and the PCM bytes that reached the
 * audio output. Timing checks rest on two measures: pcm, turned into seconds of sound by the
 * output listener's 64 bytes a ms, and seconds, the elapsed time on screen. screen and
 * subScreenIntent are shared between helpers: signInWith sets screen, subScreen must come before
 * back, and closeApp ends the screen after each test. Private members of the app are read through
 * field.
 */
package gov.welbelio.nls.dtb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import gov.welbelio.nls.dtb.activity.BookmarkActivity;
import gov.welbelio.nls.dtb.activity.MainActivity;
import gov.welbelio.nls.dtb.activity.NavigableBookActivity2;
import gov.welbelio.nls.dtb.activity.PlayAudioFragment;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.activity.UserLoginActivity;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.dao.BookplaystateDao;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.service.AudioPlaybackService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs F1-F15: a talking book played from the Now Reading tab. */
public class AudioPlaybackTest extends AppTest {
    /** Bytes of PCM the player has written to the audio output. */
    private final AtomicLong pcm = new AtomicLong();
    /**
     * Lifecycle controller of the main screen, set by signInWith; subScreen pauses it, back
     * resumes it and closeApp destroys it, skipping that when no screen was built.
     */
    private ActivityController<MainActivity> screen;
    /**
     * The intent of the last sub-screen opened, kept by subScreen so back can deliver the
     * sub-screen's result to the main screen under that same request.
     */
    private Intent subScreenIntent;

    /**
     * A device's audio output takes PCM no faster than it plays; the host's takes it at once. So each
     * write here lasts as long as its sound: 16-bit stereo at the test books' 16 kHz is 64 bytes a ms.
     */
    @Before
    public void audioOutput() {
        // Each write is counted before the sleep, so pcm already includes a write while it is
        // still "playing".
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            pcm.addAndGet(data.length);
            // The sleep is data.length / 64 ms with integer division: a 3200-byte write waits 50
            // ms, and a write under 64 bytes does not wait at all.
            try { Thread.sleep(data.length / 64); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        // a new process starts without the previous test's player
        PlayAudioFragment.mAudioPlayerControl = null;
        // Both static handles are cleared, the fragment's and the one AudioPlayerControl keeps, so
        // no player object from an earlier test carries into this one.
        AudioPlayerControl.setAudioPlayerControl(null);
    }

    /** The user leaves the app: the main screen closes and the player with it. */
    @After
    public void closeApp() {
        // Pause, stop and destroy follow the order Android uses, and idle(0) then runs whatever
        // main-looper work those steps posted.
        if (screen != null) screen.pause().stop().destroy();
        idle(0);
    }

    /**
     * Opening the book must show its title, first heading, length and the initial control states,
     * and the jump-level button must cycle through every level.
     */
    @Test
    public void f1_openBookInitialisesItAndOffersItsLevels() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        assertEquals("Now Reading", String.valueOf(main.getSupportActionBar().getTitle()));
        assertEquals("The Lighthouse Keeper", text(main, R.id.title));
        assertEquals("H1", text(main, R.id.play_location_type));
        assertEquals("Chapter one. The storm.", text(main, R.id.play_location));
        // The shown time is elapsed over total; this book is 15 s long.
        assertEquals("00:00:00 / 00:00:15", text(main, R.id.play_duration));
        assertEquals("Play", text(main, R.id.play_pause));
        assertEquals("Speed\n100%", text(main, R.id.tone_rate_button));
        assertEquals("Heading 1", text(main, R.id.navigation_info));
        // Each click moves the jump level one step, and four clicks bring it back to Heading 1;
        // every step is also spoken as "Move by" and the level.
        for (String level : new String[]{"Bookmark", "Page", "Phrase", "Heading 1"}) {
            click(main, R.id.navigation_info);
            assertEquals(level, text(main, R.id.navigation_info));
            assertEquals("Move by " + level, last(spoken(main)));
        }
    }

    @Test
    public void f2_playAndStopSendsTheBookToTheAudioOutput() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        click(main, R.id.play_pause);
        assertEquals("Stop", text(main, R.id.play_pause));
        // 64 * 1500 = 96000 bytes, which is 1.5 s of sound; also requiring seconds >= 1 makes sure
        // the display has moved, not only the output.
        waitFor(() -> pcm.get() > 64 * 1500 && seconds(main) >= 1);
        click(main, R.id.play_pause);
        assertEquals("Play", text(main, R.id.play_pause));
        // After Stop, neither the byte count nor the shown time may change over a further 500 ms.
        idle(200); // the sound already handed to the output ends
        long stoppedAt = pcm.get();
        int shown = seconds(main);
        idle(500);
        assertEquals(stoppedAt, pcm.get());
        assertEquals(shown, seconds(main));
        assertTrue(((SeekBar) main.findViewById(R.id.play_progressbar)).getProgress() > 0);
    }

    @Test
    public void f2_playerServiceDestroyedBySystemReleasesItsAudioOutput() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        click(main, R.id.play_pause);
        waitFor(() -> pcm.get() > 64 * 300);
        // The service is reached from the fragment's static control through its playback engine;
        // playTaskState holds the two audio tracks that onDestroy must release.
        AudioPlaybackService service = (AudioPlaybackService) field(field(PlayAudioFragment.mAudioPlayerControl, "mPlaybackEngine"), "mAudioPlaybackService");
        Object playback = field(field(service, "mPlayer"), "playTaskState");
        service.onDestroy();
        for (String track : new String[]{"audioTrack3GP", "audioTrackMP3"}) {
            assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) field(playback, track)).getState());
        }
    }

    @Test
    public void f3_nextAndPreviousByLevelAlsoHeld() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        // touch is a short tap (down, then up 100 ms later); chapter two begins at 7 s of the 15.
        touch(main, R.id.jump_fast_forward);
        waitFor(() -> text(main, R.id.play_location).equals("Chapter two. The ship."));
        assertEquals(7, seconds(main));
        waitFor(() -> pcm.get() > 64 * 1000); // stopped, the heading of the new place is played
        touch(main, R.id.jump_rewind);
        waitFor(() -> text(main, R.id.play_location).equals("Chapter one. The storm."));
        assertEquals(0, seconds(main));

        // Every level is tried both ways: one touch moves one step, and hold keeps the button
        // pressed for 2.5 s so steps repeat.
        level(main, "Phrase");
        touch(main, R.id.jump_fast_forward);
        waitFor(() -> seconds(main) == 2);
        hold(main, R.id.jump_fast_forward, 2500);
        waitFor(() -> seconds(main) >= 7); // two phrases or more on
        level(main, "Page");
        touch(main, R.id.jump_fast_forward);
        waitFor(() -> seconds(main) == 9); // page 2
        touch(main, R.id.jump_rewind);
        waitFor(() -> seconds(main) == 2); // page 1
        level(main, "Heading 1");
        touch(main, R.id.jump_fast_forward);
        waitFor(() -> seconds(main) == 7);
        hold(main, R.id.jump_rewind, 2500);
        waitFor(() -> seconds(main) == 0);
        assertEquals("Chapter one. The storm.", text(main, R.id.play_location));
    }

    @Test
    public void f4_fixedSkipAlsoHeldAndSeekBar() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        // The fixed skip is 5 s each way.
        touch(main, R.id.fast_forward);
        waitFor(() -> seconds(main) == 5);
        touch(main, R.id.rewind);
        waitFor(() -> seconds(main) == 0);
        hold(main, R.id.fast_forward, 2500);
        // Held for 2.5 s the skip goes on repeating, so the place ends past 5 s; the held rewind
        // must then come back more than 5 s from there.
        waitFor(() -> seconds(main) > 5); // 5 s, then 10 s more
        int held = seconds(main);
        hold(main, R.id.rewind, 2500);
        waitFor(() -> seconds(main) < held - 5);
        SeekBar bar = main.findViewById(R.id.play_progressbar);
        // Half of 15 s is 7.5 s, shown as 7 in whole seconds, which is just past chapter two's
        // start at 7 s.
        tapAt(bar, 0.5f);
        waitFor(() -> seconds(main) == 7);
        assertEquals(50, bar.getProgress());
        assertEquals("Chapter two. The ship.", text(main, R.id.play_location));
    }

    @Test
    public void f5_navigationScreenGoesToTheChosenPoint() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        // The navigation screen opens on its contents list: two headings, the current one marked
        // by the headphone icon, and its page and bookmark lists each hold two rows.
        Activity nav = subScreen(main, R.id.navigation);
        ListView list = nav.findViewById(R.id.list_book);
        assertEquals("Contents", text(nav, R.id.button_contents));
        assertEquals(2, list.getChildCount());
        assertEquals("Chapter one. The storm.", text(list.getChildAt(0), R.id.navigable_book_item_text));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.headphone).getVisibility());
        assertEquals("Chapter two. The ship.", text(list.getChildAt(1), R.id.navigable_book_item_text));
        click(nav, R.id.button_page);
        assertEquals("1", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("2", ((TextView) list.getChildAt(1)).getText().toString());
        click(nav, R.id.button_bookmark);
        assertEquals(2, list.getChildCount()); // the start and end of the book
        click(nav, R.id.button_contents);
        // Picking chapter two and coming back starts playback there.
        list.getChildAt(1).performClick();
        back(main, nav);
        waitFor(() -> text(main, R.id.play_location).equals("Chapter two. The ship.") && seconds(main) >= 7);
        assertEquals("Stop", text(main, R.id.play_pause));
        waitFor(() -> pcm.get() > 64 * 500);

        // Playback is stopped first, so this second pick shows that choosing a point from the page
        // list starts playback even from a stop.
        click(main, R.id.play_pause);
        nav = subScreen(main, R.id.navigation);
        click(nav, R.id.button_page);
        list = nav.findViewById(R.id.list_book);
        list.performItemClick(list.getChildAt(0), 0, 0);
        back(main, nav);
        waitFor(() -> seconds(main) == 2); // page 1
        assertEquals("Stop", text(main, R.id.play_pause));
    }

    @Test
    public void f6_bookmarksToggledListedGoneToAndDeleted() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        // Tapping the bookmark button toggles a bookmark at the current place; the spoken reply
        // tells which way it went.
        click(main, R.id.bookmark); // the book's start has a system bookmark
        assertEquals("System bookmark could not be deleted", last(spoken(main)));
        touch(main, R.id.fast_forward);
        waitFor(() -> seconds(main) == 5);
        click(main, R.id.bookmark);
        assertEquals("Bookmark created", last(spoken(main)));
        waitFor(() -> main.findViewById(R.id.play_duration_bookmark).getVisibility() == View.VISIBLE);
        click(main, R.id.bookmark);
        assertEquals("Bookmark deleted", last(spoken(main)));
        click(main, R.id.bookmark);
        assertEquals("Bookmark created", last(spoken(main)));

        Intent i = new Intent(app, BookmarkActivity.class).putExtra("BOOK_TO_NAVIGABLE_ID", "DB0001").putExtra("BOOK_FACADE_STATUS", false);
        // The bookmark screen lists the system mark at the start, the mark made at 5 s and the one
        // at the book's end.
        ActivityController<BookmarkActivity> bookmarks = Robolectric.buildActivity(BookmarkActivity.class, i).setup();
        ListView marks = bookmarks.get().findViewById(R.id.bookmark_list);
        assertEquals(3, marks.getChildCount());
        assertEquals("00:00:00  (Chapter one. The storm.)", text(marks.getChildAt(0), R.id.list_item_bookmark_title));
        assertEquals("00:00:05  (Chapter one. The storm.)", text(marks.getChildAt(1), R.id.list_item_bookmark_title));
        assertEquals(View.VISIBLE, marks.getChildAt(1).findViewById(R.id.bookmark_item_headphone).getVisibility());
        assertEquals("00:00:15  (Chapter two. The ship.)", text(marks.getChildAt(2), R.id.list_item_bookmark_title));
        TextToSpeech listSpeech = (TextToSpeech) field(marks.getAdapter(), "mTextToSpeech");
        bookmarks.pause().stop().destroy();
        // Destroying the bookmark screen must also shut down its list's own speech engine, read
        // from the adapter.
        assertTrue(shadowOf(listSpeech).isShutdown()); // the list's speech engine goes with its screen

        // Rewinding to 0 first makes going to the 5 s bookmark a visible move; with the level on
        // Bookmark the navigation screen lists bookmarks.
        touch(main, R.id.rewind);
        waitFor(() -> seconds(main) == 0);
        level(main, "Bookmark");
        Activity nav = subScreen(main, R.id.navigation);
        ListView list = nav.findViewById(R.id.list_book);
        assertEquals("00:00:05  (Chapter one. The storm.)", text(list.getChildAt(1), R.id.list_item_bookmark_title));
        list.performItemClick(list.getChildAt(1), 1, 0);
        back(main, nav);
        waitFor(() -> text(main, R.id.play_pause).equals("Stop") && seconds(main) == 5);
        waitFor(() -> pcm.get() > 64 * 300);
    }

    @Test
    public void f7_speedAndToneKeptPerBook() {
        // Two books are side-loaded so switching between them shows that speed and tone are kept
        // per book.
        MainActivity main = signInWith("DB0001", "DB0002");
        open(main, "The Lighthouse Keeper");
        // Four clicks of 25% each: 125, 150, 175 and 200%.
        for (int percent = 125; percent <= 200; percent += 25) {
            click(main, R.id.increaseButton);
            assertEquals("Speed\n" + percent + "%", text(main, R.id.tone_rate_button));
            assertEquals("Speed increased to " + percent + "%", last(spoken(main)));
        }
        click(main, R.id.play_pause);
        // 64 * 1600 bytes is 1.6 s of sound, which at 200% covers 3.2 s of the book.
        waitFor(() -> pcm.get() > 64 * 1600);
        click(main, R.id.play_pause);
        assertTrue("1.6 s of sound is 3.2 s of the book", seconds(main) >= 3);

        click(main, R.id.tone_rate_button);
        // Waiting 600 ms lets the double-tap window pass, so the tap counts as single and switches
        // the button from speed to tone.
        idle(600); // a single tap, once the double-tap time is over
        assertEquals("Tone\n0", text(main, R.id.tone_rate_button));
        assertEquals("Tone", last(spoken(main)));
        click(main, R.id.increaseButton);
        click(main, R.id.increaseButton);
        assertEquals("Tone\n2", text(main, R.id.tone_rate_button));
        assertEquals("Tone increased to 2", last(spoken(main)));
        click(main, R.id.decreaseButton);
        assertEquals("Tone decreased to 1", last(spoken(main)));
        // From 1, three decreases go 0, minus 1, minus 2.
        for (int i = 0; i < 3; i++) click(main, R.id.decreaseButton);
        assertEquals("Tone decreased to minus 2", last(spoken(main)));
        click(main, R.id.increaseButton);
        assertEquals("Tone increased to minus 1", last(spoken(main)));
        click(main, R.id.tone_rate_button);
        click(main, R.id.tone_rate_button); // a double tap
        assertEquals("Tone\n0", text(main, R.id.tone_rate_button));
        assertEquals("Tone is set to normal", last(spoken(main)));
        // This last increase leaves tone at 1 for this book, which is read back after switching
        // books, as the 200% speed is.
        click(main, R.id.increaseButton);

        open(main, "Canciones del mar");
        assertEquals("Speed\n100%", text(main, R.id.tone_rate_button));
        open(main, "The Lighthouse Keeper");
        assertEquals("Speed\n200%", text(main, R.id.tone_rate_button));
        click(main, R.id.tone_rate_button);
        idle(600);
        assertEquals("Tone\n1", text(main, R.id.tone_rate_button));
    }

    @Test
    public void f8_sleepTimerStopsPlayback() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        waitFor(() -> seconds(main) == 0);
        // Each tap of the sleep button moves to the next choice in this order.
        String[] choices = {"Sleep 15 minutes", "Sleep 30 minutes", "Sleep 45 minutes", "Sleep 60 minutes", "Sleep Heading 1"};
        for (String choice : choices) {
            click(main, R.id.sleepBtn);
            assertEquals(choice, last(spoken(main)));
            // the new timer's first second (re)starts playback; a user's next tap comes after it
            Object timer = field(player(main), "sleepTimerTask");
            // The next tap is made only once the timer reports its time set, as the comment above
            // explains.
            waitFor(() -> (Boolean) field(timer, "sleepTimeSet"));
            idle(0);
            assertEquals("Stop", text(main, R.id.play_pause));
            waitFor(() -> text(main, R.id.sleepText).startsWith("Sleep00:00:"));
        }
        // the end of this heading's part (7 s) is a few seconds away
        waitFor(() -> text(main, R.id.play_pause).equals("Play"));
        // the timer counts seconds of the clock: on a busy host the sound lags behind it
        assertTrue(seconds(main) > 2 && seconds(main) <= 9);
        // When the timer ends the display returns to Sleep Off, and the next tap starts again from
        // the first choice.
        waitFor(() -> text(main, R.id.sleepText).equals("Sleep Off"));
        click(main, R.id.sleepBtn); // the choices start again
        assertEquals("Sleep 15 minutes", last(spoken(main)));
        Object timer = field(player(main), "sleepTimerTask");
        waitFor(() -> (Boolean) field(timer, "sleepTimeSet"));
        idle(0);
        click(main, R.id.play_pause); // stopping ends the timer too
        // A null sleepTimer on the fragment shows the timer was ended by the stop.
        waitFor(() -> field(player(main), "sleepTimer") == null);
    }

    @Test
    public void f9_resumeAutomaticStartAndFiveSecondRewind() {
        MainActivity main = signInWith("DB0001", "DB0002");
        open(main, "The Lighthouse Keeper");
        // Skip to 5 s, play to 6 s or more and stop; switching books and back must restore 6 s,
        // stopped.
        touch(main, R.id.fast_forward);
        click(main, R.id.play_pause);
        waitFor(() -> seconds(main) >= 6);
        click(main, R.id.play_pause);
        open(main, "Canciones del mar");
        open(main, "The Lighthouse Keeper");
        assertEquals(6, seconds(main));
        assertEquals("Play", text(main, R.id.play_pause));

        // as the audio settings keep them
        PreferenceConnector.writeString(app, "automatic_start_playback_value", "On");
        PreferenceConnector.writeString(app, "automatic_five_sec_value", "On");
        // With both settings on, reopening starts playing at 6 - 5 = 1 s.
        open(main, "Canciones del mar");
        long before = pcm.get();
        open(main, "The Lighthouse Keeper");
        waitFor(() -> text(main, R.id.play_pause).equals("Stop") && seconds(main) == 1);
        waitFor(() -> pcm.get() > before + 64 * 300);
    }

    @Test
    public void f10_beepsAndSpokenFeedbackByVerbosity() {
        MainActivity main = signInWith("DB0001", "DB0002");
        open(main, "The Lighthouse Keeper");
        click(main, R.id.play_pause);
        // Play plays the plain beep; the decrease back to 100% plays the dull one.
        assertTrue(beeps().wasResourcePlayed(R.raw.beep));
        click(main, R.id.play_pause);
        click(main, R.id.increaseButton);
        assertEquals("Speed increased to 125%", last(spoken(main)));
        click(main, R.id.decreaseButton);
        assertTrue(beeps().wasResourcePlayed(R.raw.beep_dull));
        assertEquals("Speed is set to normal", last(spoken(main)));
        // From 100%, eight increases reach 300%; the ninth is refused and plays the double beep.
        for (int i = 0; i < 9; i++) click(main, R.id.increaseButton);
        assertTrue(beeps().wasResourcePlayed(R.raw.double_beep)); // 300% is the most
        // The jump to the next heading plays that heading aloud, seen as 500 ms of new sound.
        long before = pcm.get();
        touch(main, R.id.jump_fast_forward);
        waitFor(() -> pcm.get() > before + 64 * 500); // the new place's heading

        // Low verbosity and beeps off; reopening the book lets the player pick them up.
        PreferenceConnector.writeString(app, "verbosity_value", "Low");
        PreferenceConnector.writeBoolean(app, "beep_value", false);
        open(main, "Canciones del mar");
        open(main, "The Lighthouse Keeper");
        beeps().clearPlayed();
        // The spoken list's size is kept, so any new speech by the taps below would show as a
        // larger list.
        int said = spoken(main).size();
        click(main, R.id.play_pause);
        click(main, R.id.play_pause);
        click(main, R.id.decreaseButton);
        assertFalse(beeps().wasResourcePlayed(R.raw.beep));
        assertEquals(said, spoken(main).size());
        idle(500);
        long quiet = pcm.get();
        touch(main, R.id.jump_rewind);
        waitFor(() -> seconds(main) == 0);
        idle(500);
        // pcm is sampled after a quiet 500 ms, so only sound from the rewind itself could change
        // it.
        assertEquals(quiet, pcm.get()); // no heading played
    }

    @Test
    public void f11_notificationMediaSessionAndAudioFocus() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        touch(main, R.id.fast_forward);
        click(main, R.id.play_pause);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The playing notification must be ongoing, so it stays while the book plays.
        Notification playing = shadowOf(nm).getNotification(1231);
        assertNotNull(playing);
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        MediaControllerCompat session = main.getMediaSession().getController();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        // Session buttons reach the app through sessionButton, as the system's media service would
        // call them.
        sessionButton(main, "onPause");
        assertEquals("Play", text(main, R.id.play_pause));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getPlaybackState().getState());
        sessionButton(main, "onPlay");
        assertEquals("Stop", text(main, R.id.play_pause));
        waitFor(() -> seconds(main) >= 6);

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the app's last audio-focus request is called directly, as the system
        // would call it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a phone call
        idle(200);
        assertEquals("Play", text(main, R.id.play_pause));
        long[] last = {-1};
        // The loop ends once pcm stays the same across a 300 ms idle; last[0] holds that settled
        // count.
        waitFor(() -> { // the write under way when focus went finishes, then nothing more is written
            long now = pcm.get();
            idle(300);
            return (last[0] = now) == pcm.get();
        });
        long lost = last[0];
        // Regaining focus resumes playback five seconds back: from 6 s or more to 2 s or less.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals("Stop", text(main, R.id.play_pause));
        waitFor(() -> seconds(main) <= 2); // five seconds back (the display follows on the timer's next tick)
        waitFor(() -> pcm.get() > lost + 64 * 300);
    }

    @Test
    public void f12_skippableItemsSkippedOrPlayed() {
        // Playing about 2.2 s of sound with skipping off passes straight through the skippable
        // phrase, so the display reaches 2 s.
        MainActivity main = openBook("DB0002", "Canciones del mar"); // its second phrase (1.5 s to 3.6 s) is skippable
        click(main, R.id.play_pause);
        waitFor(() -> pcm.get() > 64 * 2200);
        click(main, R.id.play_pause);
        assertEquals(2, seconds(main)); // played

        Activity nav = subScreen(main, R.id.navigation);
        shadowOf(nav).clickMenuItem(R.id.skippable_item);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Skip items marked as skippable", d.getListView().getAdapter().getItem(0).toString());
        // The first item of the dialog is the skip box; clicking it turns skipping on before OK.
        d.getListView().performItemClick(d.getListView().getChildAt(0), 0, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        back(main, nav);
        touch(main, R.id.rewind);
        waitFor(() -> seconds(main) == 0);
        long start = pcm.get();
        click(main, R.id.play_pause);
        waitFor(() -> pcm.get() > start + 64 * 2200);
        click(main, R.id.play_pause);
        // The same 2.2 s of sound now ends at 4 s or more, because the phrase from 1.5 s to 3.6 s
        // is passed over: about 2.2 + 2.1 = 4.3 s.
        assertTrue(seconds(main) >= 4); // skipped
    }

    @Test
    public void f12_okWithoutTouchingTheBoxKeepsSkippableOn() {
        MainActivity main = openBook("DB0002", "Canciones del mar");
        Activity nav = subScreen(main, R.id.navigation);
        shadowOf(nav).clickMenuItem(R.id.skippable_item);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Skipping is turned on as in the test above; the dialog is then reopened and confirmed
        // untouched.
        d.getListView().performItemClick(d.getListView().getChildAt(0), 0, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        back(main, nav);
        nav = subScreen(main, R.id.navigation);
        shadowOf(nav).clickMenuItem(R.id.skippable_item);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the box shows checked: OK changes nothing
        idle(0);
        // The stored play state is read straight from the DAO, not from the screen.
        assertTrue(new BookplaystateDao(app).getBookplaystate("DB0002", false).isSkippable());
    }

    @Test
    public void f13_endOfBookStopsAndPlayStartsAgain() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        // 0.85 of 15 s is 12.75 s, so playback reaches the end within about 2 s.
        tapAt(main.findViewById(R.id.play_progressbar), 0.85f);
        click(main, R.id.play_pause);
        waitFor(() -> text(main, R.id.play_pause).equals("Play"));
        assertEquals("00:00:15 / 00:00:15", text(main, R.id.play_duration));
        click(main, R.id.play_pause);
        // Play at the end speaks this hint and stays stopped; only the next Play starts again from
        // 0.
        assertEquals("Press play to start from the beginning of the book.", last(spoken(main)));
        assertEquals("Play", text(main, R.id.play_pause));
        long end = pcm.get();
        click(main, R.id.play_pause);
        assertEquals("Stop", text(main, R.id.play_pause));
        waitFor(() -> seconds(main) == 0);
        waitFor(() -> pcm.get() > end + 64 * 300);
        assertEquals("Chapter one. The storm.", text(main, R.id.play_location));
    }

    @Test
    public void f14_contentsListScreenReturnsTheChosenPoint() {
        openBook("DB0001", "The Lighthouse Keeper");
        // The contents screen is started on its own with the book id and the facade flag false, as
        // another screen would start it.
        Intent i = new Intent(app, NavigableBookActivity2.class).putExtra("BOOK_TO_NAVIGABLE_ID", "DB0001").putExtra("BOOK_FACADE_STATUS", false);
        Activity contents = Robolectric.buildActivity(NavigableBookActivity2.class, i).setup().get();
        assertEquals("Navigation", String.valueOf(((AppCompatActivity) contents).getSupportActionBar().getTitle()));
        ListView list = contents.findViewById(R.id.list_book);
        assertEquals(2, list.getChildCount());
        assertEquals("Chapter one. The storm.", text(list.getChildAt(0), R.id.navigable_book_item_text));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.headphone).getVisibility());
        list.getChildAt(1).performClick();
        assertTrue(contents.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(contents).getResultCode());
        // Picking row 1 finishes the screen with RESULT_OK and the chosen point's SMIL file id as
        // an extra.
        assertEquals("ch2.smil#p1", shadowOf(contents).getResultIntent().getStringExtra("NAVIGABLE_BOOK_NAV_POINT_SMIL_FILE_ID"));
    }

    @Test
    public void f15_protectedBookPlaysWithItsAoKeys() {
        MainActivity main = openBook("DB0003", "The Silent Orchard");
        // Online, side-loading fetches the book's AO file beside it, and the full book, 8 s long,
        // plays.
        assertTrue(new File(AppUtils.getAppExternalStorageRoot(), "DB0003/DB0003.ao").isFile());
        assertEquals("Chapter one. The bell.", text(main, R.id.play_location));
        assertEquals("00:00:00 / 00:00:08", text(main, R.id.play_duration));
        click(main, R.id.play_pause);
        waitFor(() -> pcm.get() > 64 * 1200 && seconds(main) >= 1);
        assertEquals("Stop", text(main, R.id.play_pause));
    }

    @Test
    public void f3_nextRightAfterPreviousGoesBackToWhereTheJumpsBeganUntilTenSecondsPass() {
        MainActivity main = openBook("DB0001", "The Lighthouse Keeper");
        // 0.45 of 15 s is 6.75 s, shown as 6.
        tapAt(main.findViewById(R.id.play_progressbar), 0.45f);
        waitFor(() -> seconds(main) == 6);
        touch(main, R.id.jump_rewind);
        waitFor(() -> seconds(main) == 0);
        touch(main, R.id.jump_fast_forward);
        waitFor(() -> seconds(main) == 6); // not the next heading: back where the jumps began
        assertEquals("Chapter one. The storm.", text(main, R.id.play_location));
        idle(0);
        // Moving the main looper's clock 11 s passes the ten-second window, so the next jump goes
        // on to the next heading at 7 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        touch(main, R.id.jump_fast_forward);
        waitFor(() -> seconds(main) == 7);
        waitFor(() -> text(main, R.id.play_location).equals("Chapter two. The ship."));
    }

    @Test
    public void f15_protectedBookWithoutItsKeysPlaysOnlyItsFacade() {
        // Signed in with no books yet; the book is side-loaded only after going offline.
        MainActivity main = signInWith();
        setOnline(false);
        sideLoadBook("DB0003"); // offline: its AO file can't be fetched
        open(main, "The Silent Orchard");
        assertFalse(new File(AppUtils.getAppExternalStorageRoot(), "DB0003/DB0003.ao").exists());
        // Without its AO file the book opens to its facade, 4 s long, titled with the book's name.
        assertEquals("The Silent Orchard", text(main, R.id.play_location));
        assertEquals("00:00:00 / 00:00:04", text(main, R.id.play_duration));
        click(main, R.id.play_pause);
        waitFor(() -> pcm.get() > 64 * 500);
        assertEquals("Stop", text(main, R.id.play_pause));
    }

    // ---------------------------------------------------------------- a user's hands

    /** Signs in with the main screen's lifecycle in hand, and side-loads the books. */
    private MainActivity signInWith(String... ids) {
        // Unlike signIn in AppTest, the main screen's controller is kept in screen, so its
        // lifecycle can be driven later.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_user_login_username)).setText("alice");
        ((TextView) login.findViewById(R.id.et_user_login_password)).setText("Reads4Fun");
        login.findViewById(R.id.chk_user_login_terms).performClick();
        login.findViewById(R.id.btn_user_login_signin).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so later nextStarted calls see only what the
        // app starts afterwards.
        screen = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Books are side-loaded only after the main screen exists, since sideLoadBook is to be
        // called signed in.
        for (String id : ids) sideLoadBook(id);
        return screen.get();
    }

    /** Opens the book from the bookshelf; returns once the player has it fully initialised. */
    private static void open(MainActivity main, String title) {
        // Clearing toasts first makes the wait below see only this opening's toast; an earlier
        // "fully initialized" toast would end it at once.
        ShadowToast.reset();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).view.performClick();
        idle(0);
        // The bookshelf can group books in a folder row whose text starts with "Audio Books (";
        // when shown, it is opened first.
        View folder = find(main.findViewById(R.id.list_bookshelf), "Audio Books (", true);
        if (folder != null) tapRow(folder);
        tapRow(find(main.findViewById(R.id.list_bookshelf), title, false));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().toString().equals("Book is fully initialized."));
    }

    /**
     * The usual start of a test: signed in with one book and that book open in the player.
     */
    private MainActivity openBook(String id, String title) {
        MainActivity main = signInWith(id);
        open(main, title);
        return main;
    }

    /** Taps the button that opens a sub-screen: the main screen goes to the background, the sub-screen shows. */
    private Activity subScreen(MainActivity main, int id) {
        // peek leaves the started intent queued so nextStarted can build it; the main screen is
        // paused as Android does when a screen covers it.
        click(main, id);
        subScreenIntent = shadowOf(app).peekNextStartedActivity();
        screen.pause();
        return nextStarted();
    }

    /** Leaves the sub-screen (Back unless it closed itself): its result reaches the player, which comes back. */
    private void back(MainActivity main, Activity sub) {
        // A sub-screen that finished itself after a pick is not sent Back again.
        if (!sub.isFinishing()) sub.onBackPressed();
        shadowOf(main).receiveResult(subScreenIntent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        screen.resume();
        idle(0);
    }

    /** Taps the jump level button until it shows the level. */
    private static void level(MainActivity main, String name) {
        // At most five taps, one more than the four levels, so a level that never shows fails the
        // assertion instead of looping.
        for (int i = 0; i < 5 && !text(main, R.id.navigation_info).equals(name); i++) click(main, R.id.navigation_info);
        assertEquals(name, text(main, R.id.navigation_info));
    }

    /** The elapsed time the player shows, in whole seconds. */
    private static int seconds(MainActivity main) {
        String shown = text(main, R.id.play_duration);
        // Before the book is open the text is empty, and -1 never equals a time a test waits for.
        if (shown.isEmpty()) return -1; // the book is still being opened
        String[] t = shown.split(" / ")[0].split(":");
        // "00:00:07 / 00:00:15" gives 0 * 3600 + 0 * 60 + 7 = 7.
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    /**
     * A button of the playing notification: the system's media-session service calls the app's session
     * through its callback binder (the host has no such service, so the test makes that call).
     */
    private static void sessionButton(MainActivity main, String action) {
        // mCbStub is the session's binder stub; the named action is called on it with a caller
        // package and two int arguments as its methods take.
        Object binder = ReflectionHelpers.getField(main.getMediaSession().getMediaSession(), "mCbStub");
        ReflectionHelpers.callInstanceMethod(binder, action, ClassParameter.from(String.class, "com.android.systemui"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000));
        idle(0);
    }

    private static String last(List<String> l) {
        // Null for an empty list, so an assertEquals against it fails with a message instead of
        // throwing.
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    private static void idle(long ms) {
        // idle runs all ready tasks; with ms > 0 it then moves the clock 50 ms and sleeps 50 ms
        // per step so background threads progress, e.g. ms = 120 takes steps at 0, 50 and 100,
        // i.e. 150 ms.
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    private static String text(Activity a, int id) {
        // Looked up through the decor view so both overloads share one lookup.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void touch(Activity a, int id) {
        View v = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Down at (1, 1) inside the view; idling between down and up lets the press be handled
        // before the release.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(0);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
    }

    private static void hold(Activity a, int id, long ms) {
        View v = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // idle(ms) moves both the looper clock and real time during the press, so work repeated
        // while held runs; the release carries the current uptime.
        idle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
    }

    private static void tapAt(View v, float fraction) {
        long t = SystemClock.uptimeMillis();
        // x is the given fraction of the width and y the middle, so 0.5 taps the centre.
        float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    private static PlayAudioFragment player(MainActivity main) {
        // The player fragment is found by the id it has in the main screen's layout.
        return (PlayAudioFragment) main.getSupportFragmentManager().findFragmentById(R.id.play_fragmentXXXX);
    }

    /** What the player has said through its speech engine. */
    private static List<String> spoken(MainActivity main) {
        return shadowOf((TextToSpeech) field(player(main), "mTextToSpeech")).getSpokenTextList();
    }

    /** The player's beeps. */
    private static ShadowSoundPool beeps() {
        // beepPlayer is a static field of AudioPlayerControl, so the class itself is passed to
        // field.
        return shadowOf((android.media.SoundPool) field(field(AudioPlayerControl.class, "beepPlayer"), "soundPool"));
    }

    private static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field; getDeclaredField looks only at the class itself,
            // not its superclasses.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown text view with this text (or starting with it). */
    private static View find(View v, String text, boolean prefix) {
        // Views that are not visible are skipped with all their children; the search is
        // depth-first and returns the first match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (prefix ? t.startsWith(text) : t.equals(text)) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, prefix);
                if (f != null) return f;
            }
        return null;
    }

    private static void tapRow(View v) {
        while (v.getId() != R.id.actual_layout) v = (View) v.getParent();
        v.performClick();
        idle(0);
    }
}
