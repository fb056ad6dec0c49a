/*
 * Drives the seed setup screen through typed entry, QR scan and invalid input, checking what
 * reaches the 'settings' preferences and whether the screen finishes or opens the main one. The
 * helpers open the screen with or without the firstConfiguration extra, read the stored seed, and
 * simulate typing followed by pressing the button.
 */
package com.veldanex.safeway.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InitializeActivityTest {

  /** AES-128 of the fixed data under key ABCDEMAN12345678, Base64, hex, first 40 digits (openssl). */
  private static final String DERIVED = "314D59376636544B473357455332536C75685364";

  private static InitializeActivity open(boolean firstConfiguration) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitializeActivity.class)
        .putExtra("firstConfiguration", firstConfiguration);
    return Robolectric.buildActivity(InitializeActivity.class, intent).setup().get();
  }

  private static String storedSeed() {
    // The null default means a null result shows that no seed was ever written.
    return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("seed", null);
  }

  private static void type(InitializeActivity activity, String value) {
    ((EditText) activity.findViewById(R.id.seedKey)).setText(value);
    activity.findViewById(R.id.initializeButton).performClick();
  }

  @Test
  public void typedSeedIsStoredAndOpensMainOnFirstConfiguration() {
    InitializeActivity activity = open(true);
    // This lower-case entry, with its dashes in other places, must store the same value as the
    // upper-case scanned one below; both hold the same sixteen characters once the dashes are
    // dropped.
    type(activity, "abcde-MAN1-2345-678");

    assertEquals(DERIVED, storedSeed());
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void scannedSeedIsStored() {
    InitializeActivity activity = open(false);
    activity.findViewById(R.id.scanQRButton).performClick();

    Intent scan = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
    assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
    // Feeds the scanner's reply back as an OK result carrying SCAN_RESULT, the path a real scan
    // takes.
    shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", "ABCDE-MAN12-345678"));

    assertEquals(DERIVED, storedSeed());
    assertNull("not first configuration: main is not reopened", shadowOf(activity).getNextStartedActivity());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void wrongValuesShowTheErrorAndStoreNothing() {
    InitializeActivity activity = open(true);
    // One bad input per message: fifteen characters after the dashes, sixteen that include a dot,
    // and sixteen plain characters that are still rejected.
    String[][] cases = {
        {"ABCDE-MAN1-2345-67", "El valor ingresado no tiene el largo correcto"},
        {"ABCDE-MAN1-2345-6.8", "El valor contiene caracteres incorrectos"},
        {"ABCDE-XYZ1-2345-678", "El valor ingresado es incorrecto"},
    };
    // The same screen is reused; each dialog is dismissed so that the next getLatestAlertDialog
    // call returns the new one.
    for (String[] c : cases) {
      type(activity, c[0]);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertEquals(c[1], shadowOf(dialog).getMessage().toString());
      dialog.dismiss();
    }
    // After all three rejections nothing was written and the screen stays open.
    assertNull(storedSeed());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void menuHasNoConfigureItem() {
    // The PopupMenu serves only as a source of an empty Menu to inflate into.
    Menu menu = new PopupMenu(RuntimeEnvironment.getApplication(), null).getMenu();
    assertTrue(open(false).onCreateOptionsMenu(menu));

    assertNull(menu.findItem(R.id.configure));
    assertEquals("Acerca de", menu.findItem(R.id.about).getTitle().toString());
    assertEquals("Contacto", menu.findItem(R.id.contact).getTitle().toString());
  }
}
