/*
 * Shows the current one-time password with a countdown bar tied to 30-second windows aligned to
 * the system clock, and sends the user to InitializeActivity when no seed is stored. onResume
 * starts a background thread that sleeps until each 50 ms tick and posts it to the UI thread
 * through the handler; onPause sets stop and interrupts that thread. On the tick that opens a
 * window, and on the first tick after a resume, the OTP is regenerated from the stored preferences
 * and shown. The bar shrinks across the window and, past its midpoint, is tinted along a
 * start-medium-end colour gradient.
 */
package com.veldanex.safeway.authenticator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends BaseActivity {
  private ProgressBar timeLast;
  private TextView otp;
  /**
   * Written on the UI thread in onPause and onResume and polled by the progress thread as its exit
   * condition.
   */
  private boolean stop = false;
  private boolean configured = true;
  /**
   * Gradient table built lazily, one entry per tick of the window's second half; see
   * getGradientColor.
   */
  private Color[] colors = null;
  Color startColor  = new Color(  2, 157,   3);
  Color mediumColor = new Color(224, 165,  27);
  Color endColor    = new Color(224,  53,  27);

  /**
   * 600 ticks of 50 ms make the 30,000 ms window; newOTP is the tick that opens a window, and
   * startGradient (300) is its midpoint.
   */
  final int steps = 600;
  final int sleep = 50;
  final int newOTP = 0;
  final int startGradient = steps/2;

  private Handler handler;
  /**
   * True from startProgress until the first OTP is shown, forcing an immediate OTP and skipping
   * the fade for it.
   */
  private boolean first;
  private Thread progress;

  @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.main);
      
      // Checks if the seed was initialized
      SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
      // A null seed means setup never completed; InitializeActivity gets firstConfiguration so it
      // reopens this screen on success, and this instance finishes.
      configured = settings.getString("seed", null) != null;
      if (!configured) {
          Intent intent = new Intent(this, InitializeActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("firstConfiguration",true);
          startActivity(intent);
          finish();
      } else {
          timeLast = findViewById(R.id.timeLast);
          otp = findViewById(R.id.otp);
      }
    }

    private void startProgress() {

        first = true;

        // The new progress drawable has no layout bounds of its own, so the old drawable's bounds
        // are copied onto it to keep the bar drawn at its size.
        Rect bounds = timeLast.getProgressDrawable().getBounds();
        timeLast.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        timeLast.getProgressDrawable().setBounds(bounds);

        Runnable runnable = new Runnable() {
            public void run() {
                while (!stop) {
                    // the bar follows the real 30-second window of the OTP
                    long now = System.currentTimeMillis();
                    // Example: now = 75,120 gives windowStart 60,000 and a first tick of i = 302,
                    // so a resume mid-window picks the bar up at its real position instead of
                    // starting full.
                    long windowStart = now - now % (steps * sleep);
                    for (int i = (int) ((now - windowStart) / sleep); (i < steps && !stop); i++) {
                        final int value = i;
                        try {
                            // Sleeps until the absolute end of tick i rather than a fixed 50 ms,
                            // so delays don't accumulate; in the example the first sleep lasts 30
                            // ms, until 75,150.
                            Thread.sleep(Math.max(0, windowStart + (i + 1) * sleep - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Views may only be touched on the UI thread, so each tick is posted to
                        // the handler; value is a final copy of i for the inner class.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (value == newOTP || first) {
                                    String otpValue = "";
                                    try {
                                        // On failure the exception is printed and an empty string
                                        // is displayed as the OTP.
                                        otpValue = generateOTP();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    changeOTP(otpValue);
                                }
                                // The bar counts down: 600 at a window's first tick, 298 at tick
                                // 302, 1 at the last.
                                timeLast.setProgress(steps-value);
                                // Only ticks 301 to 599 tint the third layer, passing gradient
                                // positions 1 to 299; tick 0 resets that layer to startColor for
                                // the new window.
                                if (value > startGradient) {
                                    LayerDrawable layers = (LayerDrawable) timeLast.getProgressDrawable();
                                    Drawable currentDrawable = layers.getDrawable(2);
                                    currentDrawable.setColorFilter(getGradientColor(value - startGradient), PorterDuff.Mode.SRC_ATOP);
                                }else if(value ==0){
                                    LayerDrawable layers = (LayerDrawable) timeLast.getProgressDrawable();
                                    Drawable currentDrawable = layers.getDrawable(2);
                                    currentDrawable.setColorFilter(startColor.getColorInt(), PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                        });
                    }
                }
            }
        };
        progress = new Thread(runnable);
        progress.start();
    }

    private void changeOTP(String newOTP) {
        // The String parameter shadows the int field newOTP here and in fadeOutOTP.
        fadeOutOTP(newOTP);
    }

    private void fadeOutOTP(final String newOTP) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                otp.setText(newOTP);
                fadeInOTP();
            }
        });
        // The first OTP after a resume is set at once; later ones fade out over a second, are
        // swapped in onAnimationEnd, then fade back in.
        if (!first) {
            otp.startAnimation(fadeOut);
        } else {
            otp.setText(newOTP);
            first = false;
        }
    }

    private void fadeInOTP() {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1000);
        otp.startAnimation(fadeIn);
        if (!first) {
            otp.startAnimation(fadeIn);
        }
    }

    /**
     * Passes the same settings preferences that InitializeActivity wrote to OTPProvider, which
     * computes the time-based code.
     */
    private String generateOTP() throws InvalidKeyException, NoSuchAlgorithmException {
        OTPProvider provider = OTPProvider.getProvider();
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        return provider.generateTOTP(settings);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onPause() {  // stops the progress thread
        super.onPause();
        stop=true;
        // Interrupting wakes the sleeping thread, whose catch returns at once instead of waiting
        // out the tick.
        progress.interrupt();
    }
    @Override
    protected void onResume() {
        super.onResume();
        stop=false;
        // Created on the UI thread so posted runnables run there; the same handler is reused
        // across resumes.
        if (handler == null){
            handler = new Handler();
        }
        // Each resume starts a new thread, and startProgress sets first so a code appears
        // immediately.
        startProgress();
    }

    // Color of the progress bar at the given position of the gradient (start -> medium -> end)
    private int getGradientColor(int position){
        // Built once on first use: entries 0 to 149 blend startColor toward mediumColor, and
        // entries 150 to 299 blend mediumColor toward endColor, in 1/150 steps. Example: position
        // 75 gives r = 2 + 222*75/150 = 113, g = 157 + 8*75/150 = 161, b = 3 + 24*75/150 = 15, and
        // position 150 is exactly mediumColor.
        if (colors == null) {
            colors = new Color[startGradient];
            int r,g,b;

            for (int i=0; i < (startGradient/2); i++) {
                r = startColor.getR() + (mediumColor.getR() - startColor.getR())*i / (startGradient/2);
                g = startColor.getG() + (mediumColor.getG() - startColor.getG())*i / (startGradient/2);
                b = startColor.getB() + (mediumColor.getB() - startColor.getB())*i / (startGradient/2);
                colors[i] = new Color(r,g,b);
            }
            for (int i=0; i < (startGradient/2); i++) {
                r = mediumColor.getR() + (endColor.getR() - mediumColor.getR())*i / (startGradient/2);
                g = mediumColor.getG() + (endColor.getG() - mediumColor.getG())*i / (startGradient/2);
                b = mediumColor.getB() + (endColor.getB() - mediumColor.getB())*i / (startGradient/2);
                colors[i+startGradient/2] = new Color(r,g,b);
            }
        }

        // Positions of 300 or more fall back to startColor; the tick handler only passes 1 to 299.
        return position<startGradient ? colors[position].getColorInt() : startColor.getColorInt();
    }
}
