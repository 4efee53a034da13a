/*
 * Drives MainActivity under Robolectric and checks its controls, the PCM its WaveGenerator
 * produces, the input-screen round trip, stored settings and one drawn preview frame. play() puts
 * a RecordingTrack into the static WaveGenerator.audioTrack before pressing play, so every written
 * sample lands in a buffer. phases() then rebuilds the expected per-frame phases, and assertMix
 * compares each stereo frame with a weighted mix of sines. open() and deliver() carry a button's
 * intent to input_activity and its result back. BitmapHolder lets RenderThread draw one frame into
 * a bitmap whose pixels are then counted.
 */
package com.ixvibex.schumannwavegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import app.sound.WaveGenerator;

import java.nio.ShortBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Keeps the PCM that the generator writes; the audio device is the host's part. */
    static class RecordingTrack extends AudioTrack {
        /**
         * Capacity is 2^21 shorts, i.e. 1,048,576 interleaved stereo frames or about 23.8 s at
         * 44100 Hz; a put past that throws BufferOverflowException.
         */
        final ShortBuffer pcm = ShortBuffer.allocate(1 << 21);

        RecordingTrack() {
            // This is the format assertMix assumes: 44100 Hz and two interleaved 16-bit channels.
            // The 4096 is the buffer size in bytes given to the base class.
            super(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
        }

        @Override
        public int write(short[] data, int offset, int size) {
            pcm.put(data, offset, size);
            // Returning size reports every sample as accepted, so the writer never sees a short
            // write, and nothing reaches an audio device.
            return size;
        }
    }

    /** Hands RenderThread a canvas over a bitmap and ends its loop after one frame. */
    static class BitmapHolder implements SurfaceHolder {
        final Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        /**
         * This must be set before run(), since unlockCanvasAndPost dereferences it.
         */
        MainActivity.WaveView.RenderThread thread;

        /**
         * Each lock wraps the same bitmap, so what the thread draws stays in its pixels after the
         * loop ends; the dirty rectangle is ignored.
         */
        public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
        public Canvas lockCanvas() { return lockCanvas(null); }
        /**
         * Clearing running stops the render loop after its first posted frame, so run() can be
         * called on the test's own thread.
         */
        public void unlockCanvasAndPost(Canvas canvas) { thread.running = false; }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        public Rect getSurfaceFrame() { return null; }
        public Surface getSurface() { return null; }
    }

    /**
     * These are set by play() and read by assertMix and the binaural test. Each array holds one
     * phase per recorded stereo frame.
     */
    RecordingTrack track;
    float[] leftPhases, rightPhases, centerPhases;

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its views and generator
        // exist when a test begins.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses play with a recording track in place and lets the host ask for more buffers. */
    void play(MainActivity activity, int notifications) {
        track = new RecordingTrack();
        // The track is swapped in before the click, so the first buffer that play produces is
        // already recorded.
        WaveGenerator.audioTrack = track;
        activity.btnPlay.performClick();
        for (int i = 0; i < notifications; i++)
            activity.generator.onPeriodicNotification(track);
        // Samples alternate left and right, so the frame count is half the shorts written.
        int frames = track.pcm.position() / 2;
        leftPhases = phases(activity.generator.leftPhaseStep, frames);
        rightPhases = phases(activity.generator.rightPhaseStep, frames);
        // The blend reference uses a fixed 7.83 Hz, whatever frequencies are chosen.
        centerPhases = phases(2 * Math.PI * 7.83f / 44100, frames);
    }

    /** Each frame's phase as a float sum of the step from 0, wrapped once past 2π. */
    static float[] phases(double step, int frames) {
        float[] result = new float[frames];
        float phase = 0;
        for (int n = 0; n < frames; n++) {
            // Because phase is a float, each addition rounds, so the reference follows a running
            // float phase rather than the exact (n + 1)·step.
            phase += step;
            // One subtraction is enough because every step used here is far below 2π. At 7.83 Hz
            // the step is about 0.001116 rad, so a wrap comes roughly every 5632 frames (44100 /
            // 7.83).
            if (phase > 2 * Math.PI)
                phase -= 2 * Math.PI;
            // The phase is stored after stepping, so result[0] is already one step in; frame n
            // thus ends at (n + 1) / 44100 s.
            result[n] = phase;
        }
        return result;
    }

    /** Frame n (at volume 80) is the given mix of the left and right frequencies' sines. */
    void assertMix(int n, double leftOfL, double leftOfR, double rightOfL, double rightOfR) {
        double sl = Math.sin(leftPhases[n]), sr = Math.sin(rightPhases[n]);
        // Volume 80 scales full range to 32767 × 0.8 ≈ 26213.6, so dividing a sample by it gives
        // the unit-amplitude mix; 1e-4 is about 2.6 sample steps.
        double scale = Short.MAX_VALUE * 0.8;
        // (1, 0, 0, 1) means straight stereo, and (0, 1, 1, 0) means the sides are swapped.
        assertEquals(leftOfL * sl + leftOfR * sr, track.pcm.get(2 * n) / scale, 1e-4);
        assertEquals(rightOfL * sl + rightOfR * sr, track.pcm.get(2 * n + 1) / scale, 1e-4);
    }

    /** Taps a value button and opens the input screen with the intent it started. */
    static input_activity open(MainActivity activity, View button, int requestCode) {
        button.performClick();
        // This takes the next start-for-result, so each open must follow exactly one click. The
        // request code ties the button to the field that its result updates: 1 is switch, 2 is
        // fade and 3 is left frequency.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The input screen is built from the intent MainActivity started, so it shows whatever
        // that intent carries.
        return Robolectric.buildActivity(input_activity.class, started.intent).setup().get();
    }

    /** Hands the finished input screen's result back to MainActivity. */
    static void deliver(MainActivity activity, input_activity input) {
        assertTrue(input.isFinishing());
        ShadowActivity shadow = shadowOf(input);
        // Passing the original intent lets the shadow match it to the pending request and call
        // MainActivity's onActivityResult with that code, even when no result was set.
        shadowOf(activity).receiveResult(input.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void startShowsTheDefaults() {
        MainActivity activity = launch();

        assertEquals("7.83", activity.btnFreqLeft.getText().toString());
        assertEquals("62.64", activity.btnFreqRight.getText().toString());
        assertEquals("3.0", activity.btnSwitchSeconds.getText().toString());
        assertEquals("2.0", activity.btnFadeSeconds.getText().toString());
        assertEquals("80 %", activity.volumeText.getText().toString());
        assertTrue(activity.autoSwitchCheckBox.isChecked());
        assertFalse(activity.freezeBinCheckBox.isChecked());

        WaveGenerator generator = activity.generator;
        assertEquals(7.83f, generator.cachedLeftFreq, 0);
        assertEquals(62.64f, generator.cachedRightFreq, 0);
        assertEquals(3.0, generator.switchSeconds, 0);
        assertEquals(2.0, generator.fadeSeconds, 0);
        assertEquals(80, generator.volume);
        assertTrue(generator.autoSwitch);
        assertFalse(generator.blendChannels);
        assertSame(activity.waveView, activity.drawLayout.getChildAt(0));
    }

    @Test
    public void playStartsAndStopsTheTrack() {
        MainActivity activity = launch();

        // No RecordingTrack is used here, so the track the activity itself creates is checked
        // directly.
        activity.btnPlay.performClick();
        assertEquals("Stop", activity.btnPlay.getText().toString());
        assertTrue(activity.generator.playing);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, WaveGenerator.audioTrack.getPlayState());
        assertEquals(AudioAttributes.USAGE_MEDIA, WaveGenerator.audioTrack.getAudioAttributes().getUsage());

        activity.btnPlay.performClick();
        assertEquals("Play", activity.btnPlay.getText().toString());
        assertFalse(activity.generator.playing);
        // The static reference still points at the stopped track afterwards.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, WaveGenerator.audioTrack.getPlayState());
    }

    @Test
    public void withoutAutoSwitchTheChannelsAreTheTwoSines() {
        MainActivity activity = launch();
        // Auto-switch starts checked, so one click turns it off.
        activity.autoSwitchCheckBox.performClick();
        play(activity, 0);

        // Pressing play alone writes 4096 stereo frames, which is 8192 shorts, all at full
        // amplitude with no fade-in.
        assertEquals(2 * 4096, track.pcm.position());
        for (int n = 0; n < 4096; n++)
            assertMix(n, 1, 0, 0, 1);
    }

    @Test
    public void autoSwitchFadesHoldsCrossfadesAndWraps() {
        MainActivity activity = launch();
        play(activity, 260);
        // 10 s equals 2 × (fade 2 s + switch 3 s).
        assertEquals(10.0, activity.generator.cycleLength, 0);

        // Frame n ends at (n + 1) / 44100 s: fade 2 s, switch 3 s, a 10 s cycle.
        assertMix(22049, 0.25, 0, 0, 0.25);         // 0.5 s: the first fade, up from silence
        assertMix(132299, 1, 0, 0, 1);              // 3 s: left held
        // 286650 / 44100 = 6.5 s, which is 1.5 s into the crossfade that starts at 5 s, so 0.75
        // has moved across.
        assertMix(286649, 0.25, 0.75, 0.75, 0.25);  // 6.5 s: crossfade to the other side
        assertMix(352799, 0, 1, 1, 0);              // 8 s: right held, channels swapped
        // This frame is 0.5 s into the next cycle, yet its weights match 6.5 s rather than the
        // 0.25-only fade from silence.
        assertMix(463049, 0.25, 0.75, 0.75, 0.25);  // 10.5 s: wrapped, fading back from right
        // A value below 10 after 10.5 s of audio shows that the counter restarts with each cycle.
        assertTrue(activity.generator.elapsedSeconds < 10.0);
    }

    @Test
    public void presetsSetTheFrequencyAndRestartAPlayingCycle() {
        MainActivity activity = launch();

        // X4 gives 4 × 7.83 = 31.32 Hz, and the step follows as 2π·31.32 / 44100 ≈ 0.004462 rad.
        activity.btnFreqLeftX4.performClick();
        assertEquals("31.32", activity.btnFreqLeft.getText().toString());
        assertEquals(31.32f, activity.generator.cachedLeftFreq, 0);
        assertEquals(2 * Math.PI * 31.32 / 44100, activity.generator.leftPhaseStep, 1e-9);

        play(activity, 10);
        double elapsed = activity.generator.elapsedSeconds;
        // 62.64 is 8 × 7.83, which is already the right frequency, so X8 changes nothing and the
        // cycle time is untouched.
        activity.btnFreqRightX8.performClick();
        assertEquals(elapsed, activity.generator.elapsedSeconds, 0);

        activity.btnFreqRightX16.performClick();
        assertEquals("125.28", activity.btnFreqRight.getText().toString());
        assertEquals(2 * Math.PI * 125.28 / 44100, activity.generator.rightPhaseStep, 1e-9);
        // After X16, a real change, elapsed time equals one 4096-frame buffer (4096 / 44100 ≈
        // 0.0929 s), so the cycle was reset and a fresh buffer was written.
        assertEquals(2 * 4096 / 2 / 44100.0, activity.generator.elapsedSeconds, 1e-6);
        assertTrue(activity.generator.playing);
    }

    @Test
    public void typedValuesComeBackFromTheInputScreen() {
        MainActivity activity = launch();

        input_activity input = open(activity, activity.btnSwitchSeconds, 1);
        // The input screen's title is the field's label, and its value is pre-filled.
        assertEquals(activity.switchSecondsText.getText().toString(), input.titleView.getText().toString());
        assertEquals("3.0", input.valueEdit.getText().toString());
        input.valueEdit.setText("4.5");
        input.submitButton.performClick();
        deliver(activity, input);
        assertEquals("4.5", activity.btnSwitchSeconds.getText().toString());
        assertEquals(4.5, activity.generator.switchSeconds, 0);

        input = open(activity, activity.btnFreqLeft, 3);
        input.valueEdit.setText("10");
        // The keyboard's Done action submits just as the button does.
        input.valueEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        deliver(activity, input);
        assertEquals(10f, activity.generator.cachedLeftFreq, 0);

        input = open(activity, activity.btnFadeSeconds, 2);
        input.valueEdit.setText("9");
        // Back leaves without a value, so the typed 9 is dropped.
        input.onBackPressed();
        deliver(activity, input);
        assertEquals("2.0", activity.btnFadeSeconds.getText().toString());

        input = open(activity, activity.btnFadeSeconds, 2);
        input.valueEdit.setText("0");
        input.submitButton.performClick();
        deliver(activity, input);
        // A zero fade is accepted while the switch time is non-zero.
        assertEquals(0.0, activity.generator.fadeSeconds, 0);

        // A screen closed with no result, or an empty number, changes nothing.
        input = open(activity, activity.btnFadeSeconds, 2);
        input.finish();
        deliver(activity, input);
        input = open(activity, activity.btnFadeSeconds, 2);
        input.valueEdit.setText("");
        input.submitButton.performClick();
        deliver(activity, input);
        assertEquals("0.0", activity.btnFadeSeconds.getText().toString());

        // Switch 0 beside fade 0 is refused.
        input = open(activity, activity.btnSwitchSeconds, 1);
        input.valueEdit.setText("0");
        input.submitButton.performClick();
        deliver(activity, input);
        assertEquals("4.5", activity.btnSwitchSeconds.getText().toString());
    }

    @Test
    public void autoSwitchCheckboxCollapsesAndRestoresThePanel() {
        MainActivity activity = launch();
        View panel = activity.findViewById(R.id.sw_linearLayout);

        activity.autoSwitchCheckBox.performClick();
        // The panel is hidden by a zero layout height, and re-checking restores WRAP_CONTENT.
        assertEquals(0, panel.getLayoutParams().height);
        assertFalse(activity.generator.autoSwitch);

        activity.autoSwitchCheckBox.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().height);
        assertTrue(activity.generator.autoSwitch);
    }

    @Test
    public void binauralRightChannelAveragesLeftAndTheMovingWave() {
        MainActivity activity = launch();
        // Auto-switch is turned off so the weights stay constant, and the freeze box then turns on
        // blendChannels.
        activity.autoSwitchCheckBox.performClick();
        activity.freezeBinCheckBox.performClick();
        assertTrue(activity.generator.blendChannels);
        play(activity, 0);

        double scale = Short.MAX_VALUE * 0.8;
        for (int n = 0; n < 4096; n++) {
            double left = Math.sin(leftPhases[n]);
            assertEquals(left, track.pcm.get(2 * n) / scale, 1e-4);
            // The right frequency is not used here: the right channel is the mean of the left sine
            // and a 7.83 Hz sine, which keeps it within unit amplitude.
            assertEquals((left + Math.sin(centerPhases[n])) / 2, track.pcm.get(2 * n + 1) / scale, 1e-4);
        }
    }

    @Test
    public void volumeBarChangesAtOnceAndIsStoredOnRelease() {
        MainActivity activity = launch();

        // setProgress updates the generator and the label, but the stored setting stays 80 until
        // the touch ends.
        activity.volumeSeekBar.setProgress(40);
        assertEquals(40, activity.generator.volume);
        assertEquals("40 %", activity.volumeText.getText().toString());
        assertEquals("80", activity.settings.values.get("volume"));

        // This is called directly because setProgress raises no touch events; it is the step that
        // stores the volume.
        activity.onStopTrackingTouch(activity.volumeSeekBar);
        assertEquals("40", activity.settings.values.get("volume"));
    }

    @Test
    public void settingsAreKeptAcrossStarts() {
        // The controller is kept so this activity can be paused, stopped and destroyed before the
        // second launch reads the stored values.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.btnFreqLeftX16.performClick();
        activity.btnFreqRightX1.performClick();
        activity.autoSwitchCheckBox.performClick();
        activity.freezeBinCheckBox.performClick();
        activity.volumeSeekBar.setProgress(30);
        activity.onStopTrackingTouch(activity.volumeSeekBar);
        controller.pause().stop().destroy();

        MainActivity next = launch();
        assertEquals("125.28", next.btnFreqLeft.getText().toString());
        assertEquals("7.83", next.btnFreqRight.getText().toString());
        assertFalse(next.autoSwitchCheckBox.isChecked());
        // The restored auto-switch state brings its collapsed panel height with it.
        assertEquals(0, next.findViewById(R.id.sw_linearLayout).getLayoutParams().height);
        assertTrue(next.freezeBinCheckBox.isChecked());
        assertEquals(30, next.generator.volume);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewFrameDrawsTheTracesInsideThePlotBox() {
        MainActivity activity = launch();
        BitmapHolder holder = new BitmapHolder();
        holder.thread = activity.waveView.new RenderThread(holder);
        // running must be true first, since the loop checks it. run() is called directly, so the
        // frame is drawn synchronously.
        holder.thread.running = true;
        holder.thread.run();

        // A 360 px high frame: font 24 px, border 32 px, so the box is 416 by 296 px.
        Bitmap frame = holder.bitmap;
        // (4, 4) lies in the border, so it shows the background colour.
        assertEquals(activity.getResources().getColor(R.color.colorDG), frame.getPixel(4, 4));
        // The box spans x from 32 to 448 (480 − 2·32 = 416) and y from 32 to 328 (360 − 2·32 =
        // 296).
        int b = 32, w = 416, h = 296;
        // top and bottom start at opposite edges so that each white pixel moves them inward.
        int white = 0, red = 0, blue = 0, top = b + h, bottom = b;
        // Rows 329 to 359, below the box, must hold no trace colour.
        for (int y = b + h + 1; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                int c = frame.getPixel(x, y);
                assertTrue(c != Color.WHITE && c != Color.RED && c != Color.BLUE);
            }
        for (int y = b; y <= b + h; y++)
            for (int x = b; x <= b + w; x++) {
                int c = frame.getPixel(x, y);
                if (c == Color.WHITE) {
                    white++;
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                } else if (c == Color.RED)
                    red++;
                else if (c == Color.BLUE)
                    blue++;
            }
        // Each colour must cover more than 208 pixels, half the box width.
        assertTrue(white > w / 2 && red > w / 2 && blue > w / 2);
        // The left trace swings h/4 about the centre line.
        assertEquals(b + h / 4, top, 2);
        // The centre line is 32 + 148 = 180, so the peaks are expected at rows 106 and 254, within
        // 2 px.
        assertEquals(b + h * 3 / 4, bottom, 2);

        // These calls need no frame; they pin inputs below 1 and one far above it.
        assertEquals(1f, activity.roundToNiceScale(0.1277f), 0);
        assertEquals(10f, activity.roundToNiceScale(0.6f), 0);
        assertEquals(1f, activity.roundToNiceScale(1e6f), 0);
    }
}
