/*
 * Tests the code screen. With a seed stored, it shows the current code and a 600-step countdown
 * bar that stops on pause; without one, it hands over to first configuration; its menu opens the
 * three screens. totp recomputes the expected code independently of OTPProvider. runTimer lets
 * real time pass and then drains the main looper, so posted timer ticks run.
 */
package com.veldanex.safeway.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String SEED = "3132333435363738393031323334353637383930";

  private static String totp(long step) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(Hex.decodeHex(SEED.toCharArray()), "HmacSHA1"));
    byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    int o = h[19] & 0xf;
    // Reads four bytes at the offset and clears the sign bit, giving the same value as the
    // shift-and-mask in OTPProvider; h[19] is the last byte of the 20-byte digest.
    int code = ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff;
    return String.format("%06d", code % 1000000);
  }

  private static void storeSeed() {
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putString("seed", SEED).commit();
  }

  private static void runTimer(long millis) throws InterruptedException {
    Thread.sleep(millis);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void showsTheCodeOfTheStoredSeedAndCountsDown() throws Exception {
    storeSeed();
    long position = System.currentTimeMillis() % 30000;
    // Within the first second or the last two seconds of a window, sleep so the test starts 1 s
    // into the next one. For example, position 29000 sleeps 2000 ms and position 500 sleeps 500
    // ms.
    if (position < 1000 || position > 28000) {
      Thread.sleep((31000 - position) % 30000); // start well inside a 30-second window
    }
    long before = System.currentTimeMillis() / 30000;
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    runTimer(300);
    long now = System.currentTimeMillis();
    MainActivity activity = controller.get();

    String shown = ((TextView) activity.findViewById(R.id.otp)).getText().toString();
    // Either step is accepted in case the window turned between building the screen and reading
    // the clock.
    assertTrue(shown, shown.equals(totp(before)) || shown.equals(totp(now / 30000)));
    ProgressBar bar = activity.findViewById(R.id.timeLast);
    assertEquals(600, bar.getMax());
    int progress = bar.getProgress();
    // The bar counts 50 ms units, 600 per 30 s window. For example, 10000 ms into the window gives
    // 601 - 200 = 401, and a gap of 2 is allowed for timer delay.
    long timeLeft = 601 - now % 30000 / 50;
    assertTrue("progress " + progress + ", time left " + timeLeft, Math.abs(progress - timeLeft) <= 2);
    assertEquals("the gradient only in the second half", progress < 300,
        ((LayerDrawable) bar.getProgressDrawable()).getDrawable(2).getColorFilter() != null);
    runTimer(200);
    assertTrue(bar.getProgress() < progress);

    // Pausing must cancel the tick. The first sample comes after an idle, so the two readings
    // taken 200 ms apart must match.
    controller.pause();
    runTimer(150);
    progress = bar.getProgress();
    runTimer(200);
    assertEquals("the timer stops on pause", progress, bar.getProgress());
  }

  @Test
  public void withoutSeedOpensFirstConfiguration() {
    // Only create() runs; Robolectric starts each test with empty preferences, so no seed is
    // present.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(InitializeActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(next.getBooleanExtra("firstConfiguration", false));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void menuOpensItsThreeScreens() throws Exception {
    storeSeed();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    Menu menu = new PopupMenu(activity, null).getMenu();
    assertTrue(activity.onCreateOptionsMenu(menu));
    assertEquals("Configurar", menu.findItem(R.id.configure).getTitle().toString());
    assertEquals("Acerca de", menu.findItem(R.id.about).getTitle().toString());
    assertEquals("Contacto", menu.findItem(R.id.contact).getTitle().toString());

    int[] items = {R.id.configure, R.id.about, R.id.contact};
    Class<?>[] screens = {InitializeActivity.class, AboutActivity.class, ContactActivity.class};
    for (int i = 0; i < items.length; i++) {
      // Each click goes through BaseActivity.onOptionsItemSelected, which must start the matching
      // screen without finishing this one.
      assertTrue(shadowOf(activity).clickMenuItem(items[i]));
      Intent next = shadowOf(activity).getNextStartedActivity();
      assertEquals(screens[i].getName(), next.getComponent().getClassName());
    }
    assertFalse(activity.isFinishing());
    // Pausing stops the countdown, as the first test checks.
    controller.pause();
  }
}
