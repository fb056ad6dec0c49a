/*
 * Gives its subclasses a shared options menu, inflated from R.menu.menu, and turns each of its
 * three item ids into the start of the matching screen; any other id goes to the platform handler.
 */
package com.veldanex.safeway.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the screens with the options menu (Configurar, Acerca de, Contacto).
 */
public class BaseActivity extends Activity {

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returning true marks the item as handled; the current screen is not finished, so Back
    // returns to it.
    switch (item.getItemId()) {
      case R.id.configure:
        startActivity(new Intent(this, InitializeActivity.class));
        return true;
      case R.id.about:
        startActivity(new Intent(this, AboutActivity.class));
        return true;
      case R.id.contact:
        startActivity(new Intent(this, ContactActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
