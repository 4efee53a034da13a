package com.ixvibex.schumannwavegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.sound.WaveGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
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
}
