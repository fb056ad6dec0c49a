/*
 * Checks that the About and Contact screens each show exactly their own string resource as their
 * whole content.
 */
package com.veldanex.safeway.authenticator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

  private static String shownText(Class<? extends Activity> screen) {
    // setup() drives the screen to resumed so the content view exists; the cast requires that
    // content view to be a single TextView.
    Activity activity = Robolectric.buildActivity(screen).setup().get();
    return ((TextView) shadowOf(activity).getContentView()).getText().toString();
  }

  @Test
  public void aboutAndContactShowTheirText() {
    // Created without setup only to read the string resources.
    Activity any = Robolectric.buildActivity(AboutActivity.class).get();
    assertEquals(any.getString(R.string.sa_about_content), shownText(AboutActivity.class));
    assertEquals(any.getString(R.string.sa_contact_content), shownText(ContactActivity.class));
  }
}
