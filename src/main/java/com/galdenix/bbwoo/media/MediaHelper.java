/*
 * Records voice clips to one fixed AMR file and plays audio from URLs through the app's proxy
 * cache, using one MediaRecorder and one MediaPlayer that are recreated after release. startRecord
 * configures and starts the recorder, then starts a polling loop that reports loudness and elapsed
 * time to the status listener every SPACE ms. The loop ends when stopRecord or cancelRecord
 * releases the recorder and sets it to null. Playback is asynchronous: prepareAsync leads to the
 * prepared callback that starts sound, and completion releases the player through
 * stopVoicePlaying.
 */
package com.galdenix.bbwoo.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class MediaHelper {
    public static final String AUDIO_FILE_NAME = "audio_rec.amr";
    public static final int MAX_LENGTH = 1000 * 60 * 10;// 最大录音时长10分钟

    private final String TAG = "MediaRecord";
    /**
     * Bound to the looper of the thread that builds the helper, so mic polling runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    private Context mContext;
    private long startTime;
    private long endTime;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private File voiceRecFile;
    private int BASE = 1; // 根据录音的音量设计EQ， 调整这个值是用来改变EQ的刷新量
    /**
     * Poll interval in ms: 100 gives about ten loudness updates a second.
     */
    private int SPACE = 100;// 间隔取样时间
    private OnAudioStatusUpdateListener audioStatusUpdateListener;
    private boolean retried;
    /**
     * Kept in a field so every postDelayed reposts the same Runnable.
     */
    private Runnable mUpdateMicStatusTimer = () -> updateMicStatus();

    public MediaHelper(Context context) {
        mContext = context;
        mRecorder = new MediaRecorder();
        mPlayer = new MediaPlayer();
        // Every recording writes to this one file, so only the latest clip is kept.
        voiceRecFile = FileUtil.getFile(AUDIO_FILE_NAME, context);
    }

    public void startRecord() {
        try {
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
            }
            /* 开始录制音频录制 */
            mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            /* 设置音频录制的封装格式(３ＧＰ，ＭＰ４，ＴＨＲ＿ＭＰＰ４等) */
            // setOutputFormat比必须在prepare之前设置
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioChannels(1);// 设置录音的声道,单声道为1，双声道为2
            mRecorder.setAudioEncodingBitRate(128 * 1000);// 设置录音的编码比特率，影响录音的文件大小和质量
            mRecorder.setAudioSamplingRate(44100);// 设置录音的采样率
            /* 设置音频录制的声音的编码格式(ＡＭＲ＿ＮＢ，ＡＭＲ＿ＭＢ，ＤＥＦＡ，ＬＩＮＥＡＲ＿ＰＣＭ) */
            // setAudioEncoder比必须在prepare之前设置
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            Log.i(TAG, "Start record audio to " + voiceRecFile.getPath());
            // A leftover clip is removed before the recorder writes to the same path.
            if (voiceRecFile.exists()) {
                voiceRecFile.delete();
            } else {
                voiceRecFile.createNewFile();
            }
            mRecorder.setOutputFile(voiceRecFile.getPath());
            // At 600000 ms the recorder ends the clip by itself, without stopRecord running or the
            // status listener's onStop being called.
            mRecorder.setMaxDuration(MAX_LENGTH);
            // 准备录制
            mRecorder.prepare();
            mRecorder.start();
            // Both stopRecord's result and the listener's elapsed time count from this moment.
            startTime = System.currentTimeMillis();
            // The first poll runs at once and then keeps rescheduling itself.
            updateMicStatus();
            Log.i(TAG, "Start record audio at " + startTime);
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that recording did not start.
            Log.e(TAG, "Start record audio failed!" + e.getMessage(), e);
        }
    }

    /**
     * Returns the clip length in ms, e.g. start at 1000 and stop at 11000 gives 10000; returns 0
     * when the recorder was already released.
     */
    public long stopRecord() {
        if (mRecorder == null) {
            return 0L;
        }
        endTime = System.currentTimeMillis();
        try {
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            if (audioStatusUpdateListener != null) {
                audioStatusUpdateListener.onStop();
            }
        } catch (RuntimeException e) {
            // stop() throws, for example, when too little audio was captured; the recorder is
            // still released and the file deleted, onStop is skipped, and a length is returned all
            // the same.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            if (voiceRecFile.exists()) {
                voiceRecFile.delete();
            }
        }

        return endTime - startTime;
    }

    /**
     * Releases the recorder like stopRecord, but always deletes the clip and neither returns a
     * length nor calls the status listener.
     */
    public void cancelRecord() {
        try {
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        } catch (RuntimeException e) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        if (voiceRecFile.exists()) {
            voiceRecFile.delete();
        }
    }

    public void playVoice(String voiceId, String uid, final OnAudioPlayListener listener) {
        String url = PhotoUtil.getImageUrl(voiceId, PhotoUtil.AUDIO, uid);
        // Each new voice gets one retry; the URL overload leaves the flag alone, which the retry
        // path relies on.
        retried = false;
        playVoice(url, listener);
    }

    public void playVoice(final String url, final OnAudioPlayListener listener) {
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            }
            // The player is given the proxy URL, so audio is fetched through the proxy cache
            // server rather than straight from url.
            String proxyUrl = BBWooApp.getProxyCacheServer().getProxyUrl(url);
            mPlayer.setDataSource(proxyUrl);
            mPlayer.setOnPreparedListener(mp -> {
                mPlayer.start();
                if (listener != null) {
                    listener.onStart();
                }
            });
            mPlayer.setOnCompletionListener(mp -> stopVoicePlaying(listener));
            mPlayer.setOnErrorListener((mp, what, extra) -> {
                // A first MEDIA_ERROR_UNKNOWN for a voice resets the player and starts over once
                // with the same URL, while other errors reset it and go to listener.onError.
                // Returning true marks the error as handled, so the completion listener does not run.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && !retried) {
                    retried = true;
                    mPlayer.reset();
                    playVoice(url, listener);
                } else {
                    mPlayer.reset();
                    if (listener != null) {
                        listener.onError();
                    }
                }

                return true;
            });
            // Returns at once; the prepared or error listener set above fires later.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // Only logged; the listener gets neither onStart nor onError here.
            Log.e(TAG, "Play voice failed, url: " + url, e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Set data source error: " + url, e);
        }
    }

    public boolean isAudioPlaying() {
        if (mPlayer == null) {
            return false;
        }
        // False after playback completes, since completion releases the player and sets it to
        // null.
        return mPlayer.isPlaying();
    }

    public void stopVoicePlaying(OnAudioPlayListener listener) {
        if (mPlayer == null) {
            return;
        }
        try {
            mPlayer.stop();
            mPlayer.reset();
            if (listener != null) {
                listener.onStop();
            }
        } catch (Exception e) {
            Log.e(TAG, "Stop play voice failed", e);
        } finally {
            // release runs even when stop or reset throws, so the player is always freed, though
            // onStop is skipped in that case.
            mPlayer.release();
            mPlayer = null;
        }
    }

    public interface OnAudioStatusUpdateListener {
        /**
         * 录音中...
         *
         * @param db 当前声音分贝
         * @param time 录音时长——毫秒
         */
        void onUpdate(double db, long time);

        /**
         * 录音结束，结束录音的时候不要忘记释放
         */
        void onStop();
    }

    public interface OnAudioPlayListener {

        /**
         * 播放中...
         */
        void onStart();

        /**
         * 播放结束
         */
        void onStop();

        /**
         * 播放异常
         */
        void onError();
    }

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener audioStatusUpdateListener) {
        this.audioStatusUpdateListener = audioStatusUpdateListener;
    }

    /**
     * 更新话筒状态
     */
    private void updateMicStatus() {
        if (mRecorder != null) {
            // Example: a peak amplitude of 1000 with BASE 1 gives 20 * log10(1000) = 60 dB;
            // getMaxAmplitude reports the peak since its previous call, so each poll covers the
            // last interval.
            double ratio = (double) mRecorder.getMaxAmplitude() / BASE;
            double db = 0;// 分贝
            // At a ratio of 1 or less no update is sent, but polling goes on.
            if (ratio > 1) {
                db = 20 * Math.log10(ratio);
                if (audioStatusUpdateListener != null) {
                    audioStatusUpdateListener.onUpdate(db, System.currentTimeMillis() - startTime);
                }
            }
            // Reposts itself; once mRecorder is null the check above stops the loop.
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

}
