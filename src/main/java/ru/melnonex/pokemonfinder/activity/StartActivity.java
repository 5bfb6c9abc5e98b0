/*
 * Builds its screen in code, with no layout resource. The screen is a vertical LinearLayout that
 * holds one button per ReqData.PROVIDER, each labelled with the constant's name.
 */
package ru.melnonex.pokemonfinder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.melnonex.pokemonfinder.utils.ReqData;

/** The launcher: one button per sign-in provider, each opening LoginActivity for it. */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Buttons are added in values() order, so the child at index i is the provider whose
        // ordinal is i. AppTest's login picks a button that way.
        for (final ReqData.PROVIDER provider : ReqData.PROVIDER.values()) {
            Button button = new Button(this);
            button.setText(provider.name());
            button.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)
                    .putExtra("LOGIN_TYPE_EXTRA", provider.name())));
            layout.addView(button);
        }
        setContentView(layout);
    }
}
