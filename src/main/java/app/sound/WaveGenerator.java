/*
 * Generates a two-channel sine signal for a streaming AudioTrack and refills the track from its
 * periodic position callback. The constructor sets the notification period to the number of frames
 * each callback writes, so each notification queues one more block. Each block advances the
 * channel phases by their phase steps. When auto-switching, it crossfades the two frequencies
 * between the channels on a repeating timeline of length cycleLength.
 */
package app.sound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class WaveGenerator implements AudioTrack.OnPlaybackPositionUpdateListener {
    public int sampleRate = 44100;
    /**
     * The minimum size for 16-bit stereo, in bytes, times sixteen; bufferFrames is derived from
     * it.
     */
    public int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT)*16;
    //bufferFrames is half the buffer, counted in 16-bit samples.
    public int bufferFrames = bufferSize / 4;

    public float leftFreq = 7.83f;
    public float rightFreq;
    public float cachedLeftFreq;
    public float cachedRightFreq;
    public float centerFreq;

    /**
     * Radians added to each channel's phase per sample. Both start at zero, and nothing in this
     * class computes them from the frequency fields.
     */
    public double leftPhaseStep;
    public double rightPhaseStep;

    public float centerPhase = 0;
    public float leftPhase = 0;
    public float rightPhase = 0;

    public boolean stopped = false;
    public boolean playing = false;
    public boolean firstSegment = true;
    public static AudioTrack audioTrack;

    public boolean autoSwitch = true;
    public double switchSeconds = 3; //time holding each freq
    public double fadeSeconds = 2;
    public boolean blendChannels = true;

    public double elapsedSeconds = 0.0;
    /**
     * Length in seconds of one auto-switch cycle. Time past 2*fadeSeconds+switchSeconds plays the
     * swapped hold until elapsedSeconds wraps.
     */
    public double cycleLength;

    public int volume = 80;

    public WaveGenerator(Context context){
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);

        audioTrack.setPlaybackPositionUpdateListener(this);

        //half of bufferFrames because we have 2 channels
        audioTrack.setPositionNotificationPeriod(bufferFrames/2);
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        // Holds bufferFrames/2 interleaved stereo frames, with left at even indices and right at
        // odd ones, matching the notification period.
        short[] sample = new short[bufferFrames];

        for (int i = 0; i < bufferFrames/2; i++) {
            leftPhase += leftPhaseStep;
            rightPhase += rightPhaseStep;
            // The center tone follows leftFreq directly rather than a stored step, and is heard
            // only when blendChannels averages it into the right channel.
            centerPhase += 2 * Math.PI * leftFreq / sampleRate;

            // Wrapping keeps the float phases small so sin stays precise; one subtraction is
            // enough while each step is below 2π.
            if (leftPhase > 2 * Math.PI)
                leftPhase -= 2 * Math.PI;
            if (rightPhase > 2 * Math.PI)
                rightPhase -= 2 * Math.PI;
            if (centerPhase > 2 * Math.PI)
                centerPhase -= 2 * Math.PI;

            double valLeft, valRight; //value

            if (autoSwitch) {
                elapsedSeconds += 1.0/sampleRate;
                if (elapsedSeconds >= cycleLength)
                    elapsedSeconds = elapsedSeconds - cycleLength;
                // firstSegment marks the very first fade after start, which fades in from silence
                // instead of crossfading from the right frequency.
                if (firstSegment) {
                    if (elapsedSeconds > fadeSeconds)
                        firstSegment = false;
                }
                if (elapsedSeconds < fadeSeconds) {
                    // fraction falls from 1 to 0 across the fade; with fadeSeconds 2 at elapsed
                    // 0.5 it is 0.75, so the incoming left tone has weight 0.25.
                    double fraction = (fadeSeconds - elapsedSeconds) / fadeSeconds;
                    if (firstSegment) {
                        valLeft = Math.sin(leftPhase) * (1.0 - fraction);
                        if (!blendChannels)
                            valRight = Math.sin(rightPhase) * (1.0 - fraction);
                        else
                            valRight = (valLeft + Math.sin(centerPhase)) / 2;
                    } else {
                        valLeft = Math.sin(leftPhase)*(1.0-fraction) + Math.sin(rightPhase)*fraction;
                        if (!blendChannels)
                            valRight = Math.sin(rightPhase)*(1.0-fraction) + Math.sin(leftPhase) * fraction;
                        else
                            valRight = (valLeft + Math.sin(centerPhase)) / 2;
                    }
                } else if (elapsedSeconds >= fadeSeconds && elapsedSeconds < fadeSeconds + switchSeconds) {
                    valLeft = Math.sin(leftPhase);
                    if (blendChannels)
                        valRight = (valLeft + Math.sin(centerPhase))/2;
                    else
                        valRight = Math.sin(rightPhase);
                } else if (elapsedSeconds >= fadeSeconds+switchSeconds && elapsedSeconds < fadeSeconds*2+switchSeconds) {
                    // With fade 2 and switch 3 this window runs from 5 to 7 seconds. At 6 the
                    // fraction is (7-6)/2 = 0.5, an equal mix.
                    double fraction = (fadeSeconds*2 + switchSeconds - elapsedSeconds) / fadeSeconds;
                    valLeft = Math.sin(rightPhase)*(1.0-fraction) + Math.sin(leftPhase) * fraction;
                    if (!blendChannels)
                        valRight = Math.sin(leftPhase)*(1.0-fraction) + Math.sin(rightPhase) * fraction;
                    else
                        valRight = (valLeft + Math.sin(centerPhase))/2;
                } else {
                    valLeft = Math.sin(rightPhase);
                    if (blendChannels)
                        valRight = (valLeft + Math.sin(centerPhase))/2;
                    else
                        valRight = Math.sin(leftPhase);
                }
            } else {
                valLeft = Math.sin(leftPhase);
                if (blendChannels)
                    valRight = (valLeft + Math.sin(centerPhase))/2;
                else
                    valRight = Math.sin(rightPhase);
            }

            // Scales the [-1, 1] value to the 16-bit range by the volume percentage; at volume 80
            // a full-amplitude sample becomes 26213.
            sample[2 * i] = (short) (valLeft * Short.MAX_VALUE * (volume/100f));
            sample[2 * i + 1] = (short) (valRight * Short.MAX_VALUE * (volume/100f));
        }
        audioTrack.write(sample,0,sample.length);
    }
}
