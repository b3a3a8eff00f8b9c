/*
 * Plays numbered MP3 files from the app assets through a single MediaPlayer, which each
 * playRingtone call replaces and stopRingtone ends.
 */
package com.elsazo.safewatch_kiddo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class PlayLocalRingtone {

    private MediaPlayer mPlayer;
    private Context ctx;

    public PlayLocalRingtone(Context ctx){
        this.ctx = ctx;
    }

    /**
     * Loads the asset "ring" + saund + ".mp3", so 3 gives "ring3.mp3". It first stops and releases
     * any previous player, so only one sound plays at a time. Any failure, such as a missing
     * asset, is only printed.
     */
    public void playRingtone(int saund){
        String soundName = "ring" + saund + ".mp3";
        try {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                this.mPlayer = new MediaPlayer();
            } else {
                this.mPlayer = new MediaPlayer();
            }

            AssetFileDescriptor descriptor = ctx.getAssets().openFd(soundName);
            mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();


            mPlayer.prepare();
            mPlayer.setLooping(false);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the player only while it is playing; otherwise the player is kept.
     */
    public void stopRingtone(){
        try {
            if(mPlayer.isPlaying()){
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
