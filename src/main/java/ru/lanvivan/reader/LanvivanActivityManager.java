/*
 * Immediately starts LoaderScreen and finishes itself, so this activity does not stay on the back
 * stack.
 */
package ru.lanvivan.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LanvivanActivityManager extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, LoaderScreen.class);
        startActivity(intent);
        finish();
    }
}
