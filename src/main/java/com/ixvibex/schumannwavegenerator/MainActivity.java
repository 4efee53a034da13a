/*
 * Lets the user set left and right tone frequencies, auto-switch and fade times, a blend option
 * and a volume, then copies them into a WaveGenerator and starts or stops its shared static
 * audioTrack. onCreate loads saved values into settings.values, fills the widgets from them,
 * builds the generator and the drawing view, and calls applyInputs. Clicks either open
 * input_activity for a value that returns in onActivityResult or set a preset, and both paths end
 * in refreshPlayback, which updates the generator while idle or restarts playback while playing.
 * WaveView's background thread redraws the waves from generator fields that the UI thread writes,
 * with no locking between them. onPause writes widget state back to settings.values and rewrites
 * the XML file.
 */
package com.ixvibex.schumannwavegenerator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.sound.SettingsStore;
import app.sound.WaveGenerator;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance listens for clicks on every button and checkbox and for volume seek bar changes;
 * onClick tells the senders apart by view id.
 */
public class MainActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public Button btnPlay;
    public SeekBar volumeSeekBar;
    public TextView volumeText;
    public CheckBox autoSwitchCheckBox;
    public CheckBox freezeBinCheckBox;
    public TextView switchSecondsText;
    public Button btnSwitchSeconds;
    public TextView fadeSecondsText;
    public Button btnFadeSeconds;
    public Button btnFreqLeft;
    public Button btnFreqLeftX1;
    public Button btnFreqLeftX4;
    public Button btnFreqLeftX8;
    public Button btnFreqLeftX16;
    public Button btnFreqRight;
    public Button btnFreqRightX1;
    public Button btnFreqRightX4;
    public Button btnFreqRightX8;
    public Button btnFreqRightX16;
    public TextView freqLeftText;
    public TextView freqRightText;
    public LinearLayout drawLayout;
    public WaveGenerator generator;
    public WaveView waveView;
    public SettingsStore settings;
    public Intent launchIntent;
    /**
     * A value of -1 means no height has been saved yet; updateAutoSwitchLayout saves the row
     * height here when it collapses the row and restores it when the row is shown again.
     */
    public int lastAutoSwitchHeight = -1;

    /**
     * Its surface callbacks control the render thread: surfaceCreated starts a new thread and
     * surfaceDestroyed stops it and waits for it to end.
     */
    public class WaveView extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * Redraws the whole plot in a tight loop with no frame delay for as long as running is
         * true. Each pass locks the canvas, paints the background, curves, labels and grid, and
         * posts the frame.
         */
        public class RenderThread extends Thread {
            public SurfaceHolder holder;
            /**
             * Set by the UI thread in the surface callbacks and read by run() before each frame.
             */
            public boolean running = false;

            public RenderThread(SurfaceHolder holder) {
                this.holder = holder;
            }

            @Override
            public void run() {
                Canvas canvas;
                while (running) {
                    canvas = null;

                    try {
                        // lockCanvas returns null when no surface is available; the continue below
                        // still runs the finally block, which skips posting because canvas is
                        // null.
                        canvas = holder.lockCanvas(null);
                        if (canvas == null)
                            continue;

                        //get the background filled
                        canvas.drawColor(getResources().getColor(R.color.colorDG));
                        //fontsize
                        int fs = canvas.getHeight() / 15;
                        //border
                        int b = fs / 3 + fs;
                        // The font size is a fifteenth of the height and the border is four thirds
                        // of it. For a 600 px tall canvas: fs = 40, b = 13 + 40 = 53, h = 600 -
                        // 106 = 494.
                        int w = canvas.getWidth() - 2 * b;
                        int h = canvas.getHeight() - 2 * b;

                        paint.setColor(Color.BLACK);
                        canvas.drawRect(b, b, b + w, b + h, paint);

                        //calculate wavelengths of the generated waves and the X scale
                        float ll = generator.cachedLeftFreq == 0 ? 0 : 1f / generator.cachedLeftFreq;
                        float lr = generator.cachedRightFreq == 0 ? 0 : 1f / generator.cachedRightFreq;
                        // The blended curve uses the period of generator.leftFreq, not of
                        // cachedLeftFreq.
                        float bsl = 1f / generator.leftFreq;
                        float f1, xscale;

                        // The time span is based on the faster of the two waves.
                        if (generator.cachedLeftFreq > generator.cachedRightFreq) {
                            f1 = generator.cachedLeftFreq;
                        } else {
                            f1 = generator.cachedRightFreq;
                        }

                        //the displayed time span, in seconds
                        if (!generator.blendChannels) {
                            xscale = roundToNiceScale(1f / f1);
                        } else {
                            xscale = (int) (bsl * 10000f) / 10000f;
                        }
                        //the phase increments in each x position, 0 if the frequency is 0
                        float via = ll == 0 ? 0 : (xscale / ll * 2f * (float) Math.PI) / w;
                        float bia = 0, bis;

                        float vb = lr == 0 ? 0 : (xscale / lr * 2f * (float) Math.PI) / w;
                        bis = (xscale / bsl * 2f * (float) Math.PI) / w;

                        // Phases start at 0. Each curve's previous point starts on the middle
                        // line, so the first segment starts from the axis.
                        float al = 0, ar = 0;
                        int y = b + h / 2;
                        int yl = y, yr = y, yb = y;
                        paint.setStrokeWidth(2);
                        // Each pass advances all three phases by one pixel and draws a line from
                        // the previous point at x - 1 to the new one.
                        for (int x = 1; x < w; x++) {
                            al += via;
                            ar += vb;
                            bia += bis;
                            double sl;
                            double sr;
                            // With auto switch on, elapsedSeconds falls into one of four periods.
                            // With switch = 10 and fade = 2: 0–2 s cross-fades from swapped to
                            // normal, 2–12 s is normal, 12–14 s cross-fades back to swapped, and
                            // from 14 s on the channels are swapped. For a non-negative
                            // elapsedSeconds and fadeSeconds of 0, both fading ranges are empty,
                            // so no division by zero happens.
                            if (!generator.autoSwitch) {
                                sl = Math.sin(al);
                                if (!generator.blendChannels) {
                                    sr = Math.sin(ar);
                                } else {
                                    sr = (sl + Math.sin(bia)) / 2;
                                }
                            } else if (generator.elapsedSeconds < generator.fadeSeconds) {
                                //fading
                                double fadeStart = (generator.fadeSeconds - generator.elapsedSeconds) / generator.fadeSeconds;
                                sl = (1d - fadeStart) * Math.sin(al) + fadeStart * Math.sin(ar);
                                if (!generator.blendChannels) {
                                    sr = (1d - fadeStart) * Math.sin(ar) + fadeStart * Math.sin(al);
                                } else {
                                    // In blend mode the right curve is always the average of the
                                    // left curve and the blended sine, whatever the switch phase.
                                    sr = (sl + Math.sin(bia)) / 2;
                                }
                            } else if (generator.elapsedSeconds >= generator.fadeSeconds && generator.elapsedSeconds < generator.fadeSeconds + generator.switchSeconds) {
                                sl = Math.sin(al);
                                if (!generator.blendChannels) {
                                    sr = Math.sin(ar);
                                } else {
                                    sr = (sl + Math.sin(bia)) / 2;
                                }
                            } else if (generator.elapsedSeconds >= generator.fadeSeconds + generator.switchSeconds && generator.elapsedSeconds < generator.fadeSeconds * 2 + generator.switchSeconds) {
                                //fading
                                double fadeStart = (generator.fadeSeconds * 2 + generator.switchSeconds - generator.elapsedSeconds) / generator.fadeSeconds;
                                sl = (1d - fadeStart) * Math.sin(ar) + fadeStart * Math.sin(al);
                                if (!generator.blendChannels) {
                                    sr = (1d - fadeStart) * Math.sin(al) + fadeStart * Math.sin(ar);
                                } else {
                                    sr = (sl + Math.sin(bia)) / 2;
                                }
                            } else {
                                sl = Math.sin(ar);
                                if (!generator.blendChannels) {
                                    sr = Math.sin(al);
                                } else {
                                    sr = (sl + Math.sin(bia)) / 2;
                                }
                            }

                            // In normal mode the third curve is the sum of both channels, with a
                            // range of ±2. In blend mode it is the pure blended sine, with a range
                            // of ±1.
                            double sb;
                            if (!generator.blendChannels) {
                                sb = sl + sr;
                            } else
                                sb = Math.sin(bia);


                            // Values are negated because canvas y grows downward. Channel curves
                            // get ±h/4. The sum curve reaches ±h/2 in both modes, because ±2 is
                            // scaled by h/4 and ±1 by h/2, so it fills the box either way.
                            int nl, nr, nb;
                            if (generator.blendChannels) {
                                nl = y + (int) ((-sl * h) / 4);
                                nr = y + (int) ((-sr * h) / 4);
                                nb = y + (int) ((-sb * h) / 2);
                            } else {
                                nl = y + (int) ((-sl * h) / 4);
                                nr = y + (int) ((-sr * h) / 4);
                                nb = y + (int) ((-sb * h) / 4);
                            }

                            // Curve colours match the label colours drawn below: white for left,
                            // red for right, blue for the third curve.
                            paint.setColor(Color.WHITE);
                            canvas.drawLine(x - 1 + b, yl, x + b, nl, paint);
                            paint.setColor(Color.RED);
                            canvas.drawLine(x - 1 + b, yr, x + b, nr, paint);
                            paint.setColor(Color.BLUE);
                            canvas.drawLine(x - 1 + b, yb, x + b, nb, paint);
                            yl = nl;
                            yr = nr;
                            yb = nb;
                        }

                        //draw axes labels
                        String s1 = getString(R.string.left), s2 = getString(R.string.right),
                                s3 = freezeBinCheckBox.isChecked() ? getString(R.string.binuar_7_83Hz) : getString(R.string.binuar);
                        int fs0 = fs;
                        int wtk2, wtk3;
                        Rect lt = new Rect();
                        //shrink the font until the labels fit into the width
                        while (true) {
                            paint.setTextSize(fs0);
                            paint.getTextBounds(s1, 0, s1.length(), lt);
                            int wtk1 = lt.width();
                            paint.getTextBounds(s2, 0, s2.length(), lt);
                            wtk2 = lt.width();
                            paint.getTextBounds(s3, 0, s3.length(), lt);
                            wtk3 = lt.width();
                            if ((int) ((wtk1 + wtk2 + wtk3) * 1.2f) < w)
                                break;
                            fs0--;
                        }

                        // Each label is drawn twice: in black offset by 2 px as a shadow, then in
                        // its colour. The left label is left-aligned, the right label is
                        // right-aligned at the plot edge, and the third is centred, all in the top
                        // border.
                        paint.setColor(Color.BLACK);
                        canvas.drawText(s1, b + 2, fs0 + 2, paint);
                        paint.setColor(Color.WHITE);
                        canvas.drawText(s1, b, fs0, paint);
                        paint.setColor(Color.BLACK);
                        canvas.drawText(s2, w + b - wtk2 + 2, fs0 + 2, paint);
                        paint.setColor(Color.RED);
                        canvas.drawText(s2, w + b - wtk2, fs0, paint);
                        paint.setColor(Color.BLACK);
                        canvas.drawText(s3, b + w / 2 - wtk3 / 2 + 2, fs0 + 2, paint);
                        paint.setColor(Color.BLUE);
                        canvas.drawText(s3, b + w / 2 - wtk3 / 2, fs0, paint);

                        // "0" under the bottom-left corner and the span under the bottom-right
                        // corner mark the ends of the time axis.
                        paint.setColor(Color.BLACK);
                        canvas.drawText("0", b + 2, b + h + fs0 + 2, paint);
                        paint.setColor(Color.GRAY);
                        canvas.drawText("0", b, b + h + fs0, paint);

                        // xscale is printed as a float, for example "1.0" followed by the unit
                        // string.
                        s1 = xscale + " " + getString(R.string.sec);
                        paint.getTextBounds(s1, 0, s1.length(), lt);
                        paint.setColor(Color.BLACK);
                        canvas.drawText(s1, b + w - lt.width() + 2, b + h + fs0 + 2, paint);
                        paint.setColor(Color.GRAY);
                        canvas.drawText(s1, b + w - lt.width(), b + h + fs0, paint);

                        //grid
                        paint.setStrokeWidth(1);
                        paint.setColor(Color.GRAY);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));

                        canvas.drawLine(b, b + h / 4, b + w, b + h / 4, paint);
                        canvas.drawLine(b, b + h / 2, b + w, b + h / 2, paint);
                        canvas.drawLine(b, b + h / 4 * 3, b + w, b + h / 4 * 3, paint);

                        double x = 1d * w / 10d;
                        // Skips the vertical lines when the plot width is not positive.
                        if (x > 0)
                            for (double p2 = x; p2 < w; p2 += x) {
                                canvas.drawLine(b + (int) p2, b, b + (int) p2, b + h, paint);
                            }

                        // The paint is shared across frames, so the dash effect is replaced and
                        // the fill style restored before the next frame's curves and text.
                        paint.setPathEffect(new DashPathEffect(new float[]{0, 0}, 0));
                        paint.setStyle(Paint.Style.FILL);

                    } finally {
                        // A frame is posted only if its canvas was actually locked.
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        }

        public RenderThread renderThread;
        /**
         * Used only by the render thread, which sets its colour, size and style for each draw
         * call.
         */
        public Paint paint = new Paint();

        public WaveView(Context context) {
            super(context);
            // Without this registration the surface callbacks never fire and no render thread
            // starts.
            getHolder().addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A new thread is made each time because a Thread cannot be started twice, and
            // surfaceDestroyed has already ended the previous one.
            renderThread = new RenderThread(getHolder());
            renderThread.running = true;
            renderThread.start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // not used
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // join is retried after an interrupt, so the method returns only once the thread has
            // exited. Its last unlockCanvasAndPost therefore happens before the surface goes away.
            boolean retry = true;
            renderThread.running = false;
            while (retry) {
                try {
                    renderThread.join();
                    retry = false;
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        settings = new SettingsStore(this);

        //load the saved parameters
        // Only the attributes of the first "Parameters" element are copied into settings.values.
        // Any read or parse error is logged and leaves the values as they were.
        try (FileInputStream stream = settings.context.openFileInput(settings.fileName)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                    .getElementsByTagName("Parameters");
            if (nodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attributes = nodes.item(0).getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    // Each attribute name becomes a key. Keys not in the file keep whatever value
                    // settings.values already held.
                    settings.values.put(((Attr) attributes.item(i)).getName(), ((Attr) attributes.item(i)).getValue());
                }
            } else {
                Toast.makeText(settings.context, "Error load config file", Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        volumeSeekBar = findViewById(R.id.volume_seekBar);
        // The listener is attached after this setProgress, so onProgressChanged does not run here,
        // before the generator exists.
        volumeSeekBar.setProgress(Integer.valueOf(settings.values.get("volume")));
        volumeSeekBar.setOnSeekBarChangeListener(this);
        volumeText = findViewById(R.id.volume_text);
        volumeText.setText(String.valueOf(volumeSeekBar.getProgress()) + " %");

        autoSwitchCheckBox = findViewById(R.id.autoswitch_checkbox);
        // "1" means checked, matching the strings onPause writes.
        if (Integer.valueOf(settings.values.get("is_auto_switch")) == 1)
            autoSwitchCheckBox.setChecked(true);
        else
            autoSwitchCheckBox.setChecked(false);
        autoSwitchCheckBox.setOnClickListener(this);
        // Must run after the checked state is set. An unchecked box records the row height and
        // collapses the row. A checked box with no recorded height leaves the row as laid out.
        updateAutoSwitchLayout();

        freezeBinCheckBox = findViewById(R.id.freeze_bin);
        if (Integer.valueOf(settings.values.get("freeze_bin")) == 1)
            freezeBinCheckBox.setChecked(true);
        else
            freezeBinCheckBox.setChecked(false);
        freezeBinCheckBox.setOnClickListener(this);

        switchSecondsText = findViewById(R.id.switch_seconds_text);
        btnSwitchSeconds = findViewById(R.id.btn_switch_seconds);
        // The value buttons show their own values; applyInputs parses these texts, so the button
        // text is the source of each setting.
        btnSwitchSeconds.setText(settings.values.get("switch_seconds"));
        btnSwitchSeconds.setOnClickListener(this);
        fadeSecondsText = findViewById(R.id.fade_seconds_text);
        btnFadeSeconds = findViewById(R.id.btn_fade_seconds);
        btnFadeSeconds.setText(settings.values.get("fade_seconds"));
        btnFadeSeconds.setOnClickListener(this);
        btnFreqLeft = findViewById(R.id.btn_freq_left);
        btnFreqLeft.setOnClickListener(this);
        btnFreqLeftX1 = findViewById(R.id.btn_freq_left_x1);
        btnFreqLeftX1.setOnClickListener(this);
        btnFreqLeftX4 = findViewById(R.id.btn_freq_left_x4);
        btnFreqLeftX4.setOnClickListener(this);
        btnFreqLeftX8 = findViewById(R.id.btn_freq_left_x8);
        btnFreqLeftX8.setOnClickListener(this);
        btnFreqLeftX16 = findViewById(R.id.btn_freq_left_x16);
        btnFreqLeftX16.setOnClickListener(this);
        btnFreqRight = findViewById(R.id.btn_freq_right);
        btnFreqRight.setOnClickListener(this);
        btnFreqRightX1 = findViewById(R.id.btn_freq_right_x1);
        btnFreqRightX1.setOnClickListener(this);
        btnFreqRightX4 = findViewById(R.id.btn_freq_right_x4);
        btnFreqRightX4.setOnClickListener(this);
        btnFreqRightX8 = findViewById(R.id.btn_freq_right_x8);
        btnFreqRightX8.setOnClickListener(this);
        btnFreqRightX16 = findViewById(R.id.btn_freq_right_x16);
        btnFreqRightX16.setOnClickListener(this);
        btnPlay = findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(this);
        freqLeftText = findViewById(R.id.freq_left_text);
        freqRightText = findViewById(R.id.freq_right_text);

        btnFreqLeft.setText(settings.values.get("lastleftfreq"));
        btnFreqRight.setText(settings.values.get("lastrightfreq"));

        // The generator has to exist before the surface starts the render thread and before
        // applyInputs, since both read or write its fields.
        generator = new WaveGenerator(this);

        drawLayout = findViewById(R.id.draw_layout);

        waveView = new WaveView(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        drawLayout.addView(waveView, params);

        // Pushes the restored values into the generator so the plot matches the widgets even
        // before playback starts.
        applyInputs();

        // Ads load into the layout's ad view only after the ads SDK reports that initialization is
        // complete.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                AdView mAdView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        });
    }

    @Override
    public void onPause() {
        settings.values.put("lastleftfreq", btnFreqLeft.getText().toString());
        settings.values.put("lastrightfreq", btnFreqRight.getText().toString());

        if (autoSwitchCheckBox.isChecked())
            settings.values.put("is_auto_switch", "1");
        else
            settings.values.put("is_auto_switch", "0");

        if (freezeBinCheckBox.isChecked())
            settings.values.put("freeze_bin", "1");
        else
            settings.values.put("freeze_bin", "0");

        settings.values.put("switch_seconds", btnSwitchSeconds.getText().toString());
        settings.values.put("fade_seconds", btnFadeSeconds.getText().toString());

        //save the parameters as attributes of a single element
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            Document document = factory.newDocumentBuilder().newDocument();
            Element element = document.createElement("Parameters");
            for (Map.Entry<String, String> entry : settings.values.entrySet()) {
                element.setAttribute(entry.getKey(), entry.getValue());
            }
            document.appendChild(element);
            DOMSource source = new DOMSource(document);
            try (FileOutputStream output = settings.context.openFileOutput(settings.fileName, Context.MODE_PRIVATE)) {
                TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(output));
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every change, so the generator's volume follows the drag immediately.
        generator.volume = progress;
        volumeText.setText(String.valueOf(progress) + " %");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The stored volume is updated only when the user lets go of the bar.
        settings.values.put("volume", String.valueOf(seekBar.getProgress()));
    }

    /**
     * Hides the switch and fade row by setting its height to 0 and remembering the old height.
     * Showing it again restores that height, or does nothing if no height was recorded.
     */
    public void updateAutoSwitchLayout() {
        if (autoSwitchCheckBox.isChecked()) {
            if (lastAutoSwitchHeight == -1)
                return;

            LinearLayout layout = findViewById(R.id.sw_linearLayout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            params.height = lastAutoSwitchHeight;
            layout.setLayoutParams(params);
        } else {
            LinearLayout layout = findViewById(R.id.sw_linearLayout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            lastAutoSwitchHeight = params.height;
            params.height = 0;
            layout.setLayoutParams(params);
        }
    }

    /**
     * Returns the power of ten that contains realValue. If realValue is more than half that power,
     * it returns the next power up. Examples: 0.1277 gives 1.0, 1.667 gives 10, and 6.67 gives 100
     * because 10 / 6.67 < 2. Values outside 0.00001–1000, as well as infinity and NaN, match no
     * range and give 1.
     */
    public float roundToNiceScale(float realValue) {
        for (int i = 0; i <= 8; i++) {
            double tp = Math.pow(10, i) * 0.00001;
            double tp2 = tp * 10;
            if (realValue >= tp && realValue <= tp2) {
                return tp2 / realValue < 2 ? (float) (tp2 * 10) : (float) tp2;
            }
        }
        return 1.f;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_switch_seconds:
                launchIntent = new Intent(this, input_activity.class);
                launchIntent.putExtra("title", switchSecondsText.getText());
                launchIntent.putExtra("current_value", btnSwitchSeconds.getText().toString());
                startActivityForResult(launchIntent, 1);
                break;

            case R.id.btn_fade_seconds:
                launchIntent = new Intent(this, input_activity.class);
                launchIntent.putExtra("title", fadeSecondsText.getText());
                launchIntent.putExtra("current_value", btnFadeSeconds.getText().toString());
                startActivityForResult(launchIntent, 2);
                break;

            case R.id.btn_freq_left:
                launchIntent = new Intent(this, input_activity.class);
                launchIntent.putExtra("title", freqLeftText.getText());
                launchIntent.putExtra("current_value", btnFreqLeft.getText().toString());
                startActivityForResult(launchIntent, 3);
                break;

            case R.id.btn_freq_left_x1:
                // The text and the literal are the same decimal string, so the exact double
                // comparison is reliable for a preset that was set earlier.
                if (Double.valueOf(btnFreqLeft.getText().toString()) != 7.83) {
                    btnFreqLeft.setText("7.83");
                    refreshPlayback();
                }
                break;

            case R.id.btn_freq_left_x4:
                if (Double.valueOf(btnFreqLeft.getText().toString()) != 31.32) {
                    btnFreqLeft.setText("31.32");
                    refreshPlayback();
                }
                break;

            case R.id.btn_freq_left_x8:
                if (Double.valueOf(btnFreqLeft.getText().toString()) != 62.64) {
                    btnFreqLeft.setText("62.64");
                    refreshPlayback();
                }
                break;

            case R.id.btn_freq_left_x16:
                if (Double.valueOf(btnFreqLeft.getText().toString()) != 125.28) {
                    btnFreqLeft.setText("125.28");
                    refreshPlayback();
                }
                break;

            case R.id.btn_freq_right:
                launchIntent = new Intent(this, input_activity.class);
                launchIntent.putExtra("title", freqRightText.getText());
                launchIntent.putExtra("current_value", btnFreqRight.getText().toString());
                startActivityForResult(launchIntent, 4);
                break;

            case R.id.btn_freq_right_x1:
                if (Double.valueOf(btnFreqRight.getText().toString()) != 7.83) {
                    btnFreqRight.setText("7.83");
                    refreshPlayback();
                }
                break;

            case R.id.btn_freq_right_x4:
                if (Double.valueOf(btnFreqRight.getText().toString()) != 31.32) {
                    btnFreqRight.setText("31.32");
                    refreshPlayback();
                }
                break;

            case R.id.btn_freq_right_x8:
                if (Double.valueOf(btnFreqRight.getText().toString()) != 62.64) {
                    btnFreqRight.setText("62.64");
                    refreshPlayback();
                }
                break;

            case R.id.btn_freq_right_x16:
                if (Double.valueOf(btnFreqRight.getText().toString()) != 125.28) {
                    btnFreqRight.setText("125.28");
                    refreshPlayback();
                }
                break;

            case R.id.btn_play:
                // The play button toggles according to the generator's playing flag.
                if (!generator.playing)
                    startPlayback();
                else
                    stopPlayback();
                break;

            case R.id.autoswitch_checkbox:
                // Updates the layout first, then refreshes so the generator picks up the new
                // autoSwitch flag.
                updateAutoSwitchLayout();
                refreshPlayback();
                break;

            case R.id.freeze_bin:
                refreshPlayback();
                break;
        }
    }

    public void startPlayback() {
        btnPlay.setText(getString(R.string.Stop));

        // Inputs are applied first, because cycleLength is built from the switchSeconds and
        // fadeSeconds they set.
        applyInputs();

        //a full auto switch cycle: two switch and two fade periods
        generator.cycleLength = (generator.switchSeconds + generator.fadeSeconds) * 2.0;
        // Resetting elapsedSeconds restarts the auto-switch cycle, so both the sound and the plot
        // begin in the first fade period.
        generator.elapsedSeconds = 0;

        // firstSegment is set, and the generator's notification handler is called twice by hand,
        // before the track's play() is called.
        generator.firstSegment = true;
        generator.onPeriodicNotification(WaveGenerator.audioTrack);
        generator.onPeriodicNotification(WaveGenerator.audioTrack);
        WaveGenerator.audioTrack.play();
        // playing is set only after the track has started.
        generator.playing = true;
    }

    public void applyInputs() {
        // The button texts are parsed as floats, so each must hold a number.
        float f0 = Float.valueOf(btnFreqLeft.getText().toString());
        float f1 = Float.valueOf(btnFreqRight.getText().toString());

        generator.cachedLeftFreq = f0;
        generator.cachedRightFreq = f1;

        // The phase step per sample is 2π·f / sampleRate. With a sampleRate of 44100, 7.83 Hz
        // gives about 0.00112 rad. A frequency of 0 makes the divisor infinite, so the step is 0.
        generator.leftPhaseStep = 2.0 * Math.PI / (generator.sampleRate / f0);
        generator.rightPhaseStep = 2.0 * Math.PI / (generator.sampleRate / f1);

        generator.autoSwitch = autoSwitchCheckBox.isChecked();
        generator.switchSeconds = Double.valueOf(btnSwitchSeconds.getText().toString());
        generator.fadeSeconds = Double.valueOf(btnFadeSeconds.getText().toString());
        generator.blendChannels = freezeBinCheckBox.isChecked();

        generator.volume = volumeSeekBar.getProgress();
    }

    public void stopPlayback() {
        // flush after stop discards audio still queued in the track, so a later start does not
        // replay old samples.
        btnPlay.setText(getString(R.string.Play));

        WaveGenerator.audioTrack.stop();
        WaveGenerator.audioTrack.flush();
        generator.playing = false;
    }

    public void refreshPlayback() {
        // While idle, only the generator fields change, which the plot shows at once. While
        // playing, playback is fully restarted, which also resets elapsedSeconds and cycleLength.
        if (!generator.playing)
            applyInputs();
        else {
            stopPlayback();
            startPlayback();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are 1 for switch seconds, 2 for fade seconds, 3 for the left frequency and
        // 4 for the right frequency. A cancelled screen or an empty or unreadable number changes
        // nothing.
        if (resultCode != RESULT_OK)
            return;
        double val;
        try {
            val = Double.valueOf(data.getStringExtra("retval"));
        } catch (NumberFormatException e) {
            return;
        }

        // A new value is applied only if it differs from the current one and does not make both
        // members of a pair zero: switch and fade seconds cannot both be 0, and neither can both
        // frequencies. For example, with fade at 0, a switch value of 0 is ignored. String.valueOf
        // stores a value of 5 as "5.0".
        switch (requestCode) {
            case 1:
                if (Double.valueOf(btnSwitchSeconds.getText().toString()) != val && (Double.valueOf(btnFadeSeconds.getText().toString()) > 0 || val != 0)) {
                    btnSwitchSeconds.setText(String.valueOf(val));
                    refreshPlayback();
                }
                break;
            case 2:
                if (Double.valueOf(btnFadeSeconds.getText().toString()) != val && (Double.valueOf(btnSwitchSeconds.getText().toString()) > 0 || val != 0)) {
                    btnFadeSeconds.setText(String.valueOf(val));
                    refreshPlayback();
                }
                break;
            case 3:
                if (Double.valueOf(btnFreqLeft.getText().toString()) != val && (Double.valueOf(btnFreqRight.getText().toString()) > 0 || val != 0)) {
                    btnFreqLeft.setText(String.valueOf(val));
                    refreshPlayback();
                }
                break;
            case 4:
                if (Double.valueOf(btnFreqRight.getText().toString()) != val && (Double.valueOf(btnFreqLeft.getText().toString()) > 0 || val != 0)) {
                    btnFreqRight.setText(String.valueOf(val));
                    refreshPlayback();
                }
                break;
        }
    }
}
