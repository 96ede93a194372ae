/*
 * Keeps one static MediaPlayer and a set of static flags that screens use to start, pause, resume,
 * stop and repeat recitation audio one verse at a time. playAudio builds a new player from a file
 * path and starts it. The pause, resume, stop and repeat methods touch the player only when it
 * exists and is in the matching playing state. releaseMediaPlayer tears the player down and leaves
 * the field null, so playAudio must run again before the other controls have any effect. The flags
 * are shared by every caller, including SettingLayout.
 */
package com.raltelin.qurankarim.my.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Locale;

public class PlayService {
    public PlayService(){
    }

    public static int startrepeat;
    public static int endrepeat;
    public static MediaPlayer mediaPlayer;
    public static boolean isplayingAudio =false,isrepeatAudio=false,ismultiRepeatAudio=false,istabPlaying=false;
    public static boolean isnextAudio=false,isprevAudio=false,isSelectTabPlaying=false,istabprevPlaying=false ;

    /**
     * Builds the path as the audio directory plus the surah and verse numbers, each zero-padded to
     * three digits, so surah 2, verse 255 gives 002255.mp3. Each call puts a new player in the
     * field, and any previous player is not released here.
     */
    public static void playAudio(Context mContext, int surat_ke,int ayat_ke){
        LocalAudioManager fp =  new LocalAudioManager(mContext);
        String dir = fp.getPathAudio();
        String path = String.format("%s%s", dir, String.format(Locale.US, "%03d%03d.mp3", surat_ke,ayat_ke));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(path);
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            // The idle player stays in place, since every caller sets a listener on it next.
            isplayingAudio = false;
            return;
        }
        if (!mediaPlayer.isPlaying()) {
            try {
                // The flags change before prepare, and prepare runs synchronously on the calling
                // thread.
                isplayingAudio = true;
                isprevAudio =false;isnextAudio =false;
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopAudio(){
        if(mediaPlayer!=null && isplayingAudio) {
            // jump to the end so the completion handling runs
            int duration = mediaPlayer.getDuration();
            mediaPlayer.seekTo(duration);
            isplayingAudio = false; isrepeatAudio =false; ismultiRepeatAudio = false;
        } else {
            isrepeatAudio=false;ismultiRepeatAudio=false;
        }
    }

    public static void pauseAudio(){
        if(mediaPlayer!=null && isplayingAudio){
            mediaPlayer.pause();
            isplayingAudio = false;
        }
    }

    public static void startAudio(){
        if(mediaPlayer!=null && !isplayingAudio){
            isplayingAudio=true;
            mediaPlayer.start();
        }
    }

    /**
     * Works as a toggle. The first call while playing releases the player and turns multi-repeat
     * on. A later call, once a new player is playing, seeks it to the end and clears both repeat
     * flags.
     */
    public static void multiRepeatAudio(){
        if(mediaPlayer!=null && isplayingAudio){
            if(!ismultiRepeatAudio){ // step 1:
                releaseMediaPlayer();ismultiRepeatAudio = true;isrepeatAudio=false;
            } else { // step 2:
                int duration = mediaPlayer.getDuration();
                mediaPlayer.seekTo(duration);
                ismultiRepeatAudio=false;isrepeatAudio=false;
            }
        }
    }

    public static void releaseMediaPlayer()
    {
        // Clean up
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
