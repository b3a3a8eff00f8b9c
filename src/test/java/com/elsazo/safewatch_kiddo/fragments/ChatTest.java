/*
 * Drives the chat tab end to end under Robolectric. openChat signs in, moves the pager to page 2
 * and waits until FragmentChat's static adapter holds the three seeded messages. Both tests then
 * inflate rows straight from that adapter. The first test checks how text, voice and picture rows
 * are laid out, plays a voice message whose duration is registered with ShadowMediaPlayer, and
 * sends one blank and one real message. The second shows that starting one playback releases the
 * player still running for another view.
 */
package com.elsazo.safewatch_kiddo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elsazo.safewatch_kiddo.AppTestBase;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class ChatTest extends AppTestBase {

    /** Signs in, opens the chat tab and waits for the seeded chat of Mia (3 messages). */
    public static BaseTabsActivity openChat() {
        // The adapter is static and outlives a test, so it is cleared first. Otherwise the wait
        // below could be satisfied by a leftover adapter that already has three items.
        FragmentChat.adapter = null;
        BaseTabsActivity activity = openTabs(signIn(USER, PASSWORD)).get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The three items are the seeded text, voice and picture messages, which the tests read at
        // positions 0, 1 and 2.
        idleUntil(() -> FragmentChat.adapter != null && FragmentChat.adapter.getCount() == 3);
        return activity;
    }

    @Test
    public void chatShowsSeededMessagesAndSendsOne() {
        BaseTabsActivity activity = openChat();
        ListView lv = activity.findViewById(R.id.lv_chat);
        // No recycled view is passed, so each call inflates a fresh view bound to that position.
        View text = FragmentChat.adapter.getView(0, null, lv);
        View audio = FragmentChat.adapter.getView(1, null, lv);
        View image = FragmentChat.adapter.getView(2, null, lv);
        assertEquals("Hi mom, I am at school", ((TextView) text.findViewById(R.id.txt_message)).getText().toString());
        assertEquals(View.GONE, text.findViewById(R.id.iv_sound_message).getVisibility());
        // Only the time is fixed for the text row. Whatever label the adapter puts before it is
        // accepted, as long as it is not empty and is followed by a space.
        assertTrue(((TextView) text.findViewById(R.id.txt_message_day)).getText().toString().matches(".+ 17:02"));
        assertEquals("08:05", ((TextView) audio.findViewById(R.id.txt_message_day)).getText().toString());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.iv_sound_message).getVisibility());
        assertEquals(View.GONE, audio.findViewById(R.id.txt_message).getVisibility());
        // Robolectric's MediaPlayer can only prepare a data source it has media info for. A 400 ms
        // clip with no preparation delay finishes inside the 600 ms idled below, and finishing is
        // what hides the progress bar again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.baseUrlChat + "chat_voice.amr"), new ShadowMediaPlayer.MediaInfo(400, 0));
        audio.findViewById(R.id.iv_sound_message).performClick();
        assertEquals(View.VISIBLE, audio.findViewById(R.id.pb_playing).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, audio.findViewById(R.id.pb_playing).getVisibility());
        ImageView picture = image.findViewById(R.id.iv_img_message);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Picasso's dispatcher batches its results 200 ms later on the looper clock
        idleUntil(() -> {
            // Each poll moves the looper clock 250 ms, past Picasso's 200 ms batch, so the scale
            // type set when the image is bound can show up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return picture.getScaleType() == ImageView.ScaleType.FIT_XY;
        });

        EditText et = activity.findViewById(R.id.et_chat_message);
        // Whitespace alone is not sent: 300 ms later the server still has no send request.
        et.setText("   ");
        activity.findViewById(R.id.btn_chat_send).performClick();
        idleFor(300);
        assertNull(server.lastRequest("/api/watch/chat/send"));

        // The ampersand must survive the round trip, showing unchanged in the new fourth row, and
        // the field is emptied after sending.
        et.setText("On my way & soon");
        activity.findViewById(R.id.btn_chat_send).performClick();
        idleUntil(() -> FragmentChat.adapter.getCount() == 4);
        View sent = FragmentChat.adapter.getView(3, null, lv);
        assertEquals("On my way & soon", ((TextView) sent.findViewById(R.id.txt_message)).getText().toString());
        assertEquals("", et.getText().toString());
    }

    @Test
    public void aSecondTapReleasesTheMessageStillPlaying() {
        BaseTabsActivity activity = openChat();
        ListView lv = activity.findViewById(R.id.lv_chat);
        // These are two separate views of the same voice row, each with its own progress bar.
        View first = FragmentChat.adapter.getView(1, null, lv), second = FragmentChat.adapter.getView(1, null, lv);
        // A 5000 ms clip keeps the first playback running past the 500 ms idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.baseUrlChat + "chat_voice.amr"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        first.findViewById(R.id.iv_sound_message).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The player is captured before the second tap so its state can still be checked
        // afterwards.
        MediaPlayer playing = FragmentChat.adapter.mPlayer;
        assertTrue(playing.isPlaying());
        second.findViewById(R.id.iv_sound_message).performClick();
        // END is the state Robolectric's player reaches after release(). So the second tap
        // released the first playback and hid the first view's bar, while the second view now
        // shows its own.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertEquals(View.GONE, first.findViewById(R.id.pb_playing).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.pb_playing).getVisibility());
    }
}
