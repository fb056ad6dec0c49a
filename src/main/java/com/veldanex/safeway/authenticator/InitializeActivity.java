/*
 * Turns a 16-character activation code, typed or read from a QR scan, into the OTP seed stored
 * under "seed" in the private "settings" preferences. Both entry paths strip dashes and then call
 * validateSeed, which reports any problem in a dialog. They then call generateSeed, which
 * AES-encrypts a fixed string with the code as key and saves a 40-digit hex value. When the
 * activity was started with firstConfiguration set, success opens MainActivity; in either case the
 * activity then finishes. MainActivity treats the presence of that preference as the sign that
 * setup has been done.
 */
package com.veldanex.safeway.authenticator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

/**
 * Used for initializing the seed from which the OTPs are generated.
 *
 */
public class InitializeActivity extends BaseActivity {

  /** Customer id validation */
  private static final String CUSTOMER_PREFIX = "MAN";

  /**
   * Called when the activity is first created. This is where you should do all of your normal
   * static set up: create views, bind data to lists, and so on.
   *
   * @param savedInstanceState - Bundle object for maintain the current state of the activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A window feature can only be requested before content is added, so this must stay ahead of
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.initialize);
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
    super.onCreateOptionsMenu(menu);
    // Drops the R.id.configure entry from whatever menu the superclass filled; returning true
    // keeps the remaining items displayed.
    menu.removeItem(R.id.configure);
    return true;
  }

  /**
   * Derives a new seed from the value written by the user and saves it in the
   * SharedPreferences file.
   *
   * @param view -  View object, not use in this method.
   */
  public void initialize(View view) {

    // Verifies if the length of the seed is OK
    EditText seedKey = findViewById(R.id.seedKey);
    // getText can be empty but not null here; defaultString still guards replace, and an empty
    // value simply fails the length check.
    String seedKeyValue = seedKey.getText().toString();
    // Dashes are removed and letters upper-cased before any check, so a code typed in
    // dash-separated lowercase groups is validated and used as the same 16 characters.
    seedKeyValue = StringUtils.replace(StringUtils.defaultString(seedKeyValue), "-", "")
        .toUpperCase();

    // Stays false if generateSeed throws, so the activity remains open behind the error dialog and
    // the user can try again.
    boolean allOk = false;
    if (validateSeed(seedKeyValue)) {
      try {
        generateSeed(seedKeyValue);
        allOk = true;
      } catch (Exception e) {
        // Shows an error message to the user
        AlertDialog alertDialog =
            new AlertDialog.Builder(InitializeActivity.this).create();
        alertDialog.setTitle("Generar Semilla");
        alertDialog.setMessage("Error generando la semilla!");
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Do nothing.
          }
        });
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();
      }
        if (allOk) {
            // we need to go to the Main activity
            boolean firstConfiguration = getIntent().getBooleanExtra("firstConfiguration", false);
            // MainActivity sets this extra only when it found no stored seed, and it finished
            // itself, so a fresh instance is started; CLEAR_TOP drops anything above an existing
            // one.
            if (firstConfiguration){
              Intent intent = new Intent(this, MainActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intent);
            }
            // Outside first setup this just returns to whichever screen opened the activity.
            finish();
        }
    }
  }

  /**
   * Opens the barcode scanner app to scan a QR code.
   *
   * @param view - View object, not used in this method.
   */
  public void scanQR(View view) {
    // Scanning is handed to an external app that answers the ZXing scan action; request code 0 is
    // what onActivityResult matches.
    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
    startActivityForResult(intent, 0);
  }

  /**
   * Receive the result (SCAN_RESULT) sent from the QR scan application and derives the seed from it.
   *
   * @param requestCode - Its a unique identifier. All Activity Objects respond when their requestcode matches with the request code.
   * @param resultCode - Returned by the Activity. All Activity Objects respond if their result code corresponds with their request code.\nTypical values that you might check for this parameter include RESULT_OK if things went smoothly and RESULT_CANCELED if the user cancelled the operation.
   * @param intent - This is an Intent object which the requesting component uses to find out information from the child activity and all the setters and getters for that object.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only results for the scan request are handled; a cancelled scan changes nothing.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        // Verifies if the length of the seed is OK
        String seedKeyValue = StringUtils.replace(intent.getStringExtra("SCAN_RESULT"), "-", "");
        boolean allOk = false;
        if (validateSeed(seedKeyValue)) {
          try {
            generateSeed(seedKeyValue);
            allOk = true;
          } catch (Exception e) {
            // Shows an error message to the user
            AlertDialog alertDialog =
                new AlertDialog.Builder(InitializeActivity.this).create();
            alertDialog.setTitle("Generar semilla");
            alertDialog.setMessage("Error generando la semilla!");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
              }
            });
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.show();
          }
            if (allOk) {
                // we need to go to the Main activity
                boolean firstConfiguration = getIntent().getBooleanExtra("firstConfiguration", false);
                if (firstConfiguration){
                  Intent intentMain = new Intent(this, MainActivity.class);
                  intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startActivity(intentMain);
                }
                finish();
            }

        }
      }
    }
  }

  /**
   * Verifies if the seed has the OK autentication.
   *
   * @param seedKeyValue - Seed writen by the user.
   * @return boolean value TRUE or FALSE
   */
  private boolean validateSeed(String seedKeyValue) {
    // Checks run in order and only the first failure is reported, since each later check sits in
    // an else branch.
    String errorMessage = "";
    // Verifies if the seed has the correct size.
    if (seedKeyValue.length() != 16) {
      errorMessage = "El valor ingresado no tiene el largo correcto";
    } else if (!StringUtils.isAlphanumeric(seedKeyValue)) {
      // Verifies if the seed has the correct characters.
      errorMessage = "El valor contiene caracteres incorrectos";
    } else {
      // Verifies if the seed is supported.
      String customerPrefix = seedKeyValue.substring(5, 8);
      // Indexes 5 to 7 always exist here because the length is exactly 16: "ABCDEMAN12345678"
      // passes, "ABCDEXYZ12345678" fails with the third message.
      if (!CUSTOMER_PREFIX.equals(customerPrefix)) {
        errorMessage = "El valor ingresado es incorrecto";
      }
    }

    boolean valid;
    // An empty message means every check passed; the dialog only informs, and its OK button does
    // nothing beyond closing it.
    if (StringUtils.isNotEmpty(errorMessage)) {

      // Shows an error message to the user.
      AlertDialog alertDialog =
          new AlertDialog.Builder(InitializeActivity.this).create();
      alertDialog.setTitle("Error");
      alertDialog.setMessage(errorMessage);
      alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Do nothing.
        }
      });
      alertDialog.setIcon(R.drawable.ic_launcher);
      alertDialog.show();

      valid = false;
    } else {
      valid = true;
    }
    return valid;
  }

  /**
   * Derives the seed by encrypting fixed data with the value written by the user as key,
   * and saves it in the SharedPreferences file.
   *
   * @param seedKeyValue - Seed written by the user.
   * @throws Exception Check if the encrypting algorithm exists
   */
  private void generateSeed(String seedKeyValue) throws Exception {
      // The plaintext and algorithm are fixed, so only the activation code varies what gets
      // stored.
      String data = "H9J3JCK1L8K7K4A";
      String algorithm = "AES";
      String enc = encrypt(algorithm, data, seedKeyValue);
    // Hex-encodes the bytes of the Base64 text, not the raw ciphertext: one 16-byte block gives 24
    // Base64 characters, which become 48 hex digits here.
    enc = new String(Hex.encodeHex(enc.getBytes()));
    // encodeHex emits lowercase digits, hence the upper-casing; StringUtils.left then keeps the
    // first 40 digits, or the whole string if it is shorter.
    enc = StringUtils.left(enc.toUpperCase(), 40);

    // Same file and key that MainActivity checks to decide whether setup is done; commit writes
    // synchronously, so the seed is stored before the caller finishes or starts MainActivity.
    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("seed", enc);
    editor.commit();
  }

  /**
   * Encrypt data based on algorithm using the provided key, returned Base64 encoded.
   *
   * @throws Exception
   */
  private String encrypt(String algorithm, String data, String key) throws Exception {
    // The key bytes come straight from the code's characters, so a 16-character ASCII code makes a
    // 16-byte AES-128 key; a key length AES rejects makes init throw, which surfaces as the
    // caller's error dialog.
    Cipher cipher = Cipher.getInstance(algorithm);
    SecretKey secretKey = new SecretKeySpec(key.getBytes(), algorithm);
    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
    // Base64 output is plain ASCII, so building the String with the default charset keeps one
    // character per byte.
    return new String(Base64.encodeBase64(cipher.doFinal(data.getBytes())));
  }
}
