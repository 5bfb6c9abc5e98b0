/*
 * Collects account credentials for the provider named in the launching intent, prefilled from
 * saved preferences, and signs in through LoginHelper. Submitting disables the form and shows an
 * overlay. One shared Consumer then sends the result to doOnSuccess or to doOnError. On success
 * the typed credentials are saved and MapsActivity opens with the returned ReqData. On failure the
 * form is re-enabled and a toast explains the error.
 */
package ru.melnonex.pokemonfinder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;

import ru.melnonex.pokemonfinder.utils.Consumer;
import ru.melnonex.pokemonfinder.utils.LoginHelper;
import ru.melnonex.pokemonfinder.utils.NetworkHelper;
import ru.melnonex.pokemonfinder.utils.ReqData;
import ru.melnonex.pokemonfinderpro.R;

public class LoginActivity extends AppCompatActivity {

    /**
     * Key for passing the ReqData from login to MapsActivity; MapsActivity also uses it as its
     * saved-state key.
     */
    public static String REQ_DATA_EXTRA="REQ_DATA_EXTRA";

    EditText mLoginEditText;
    EditText mPswdEditText;
    TextView mTextView;
    Button mSubmitBtn;

    ReqData.PROVIDER mProvider;
    private View mOverlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // valueOf throws if the "LOGIN_TYPE_EXTRA" extra is missing or is not a PROVIDER constant
        // name, so every caller must supply it.
        mProvider= ReqData.PROVIDER.valueOf(getIntent().getStringExtra("LOGIN_TYPE_EXTRA"));
        mLoginEditText = (EditText)findViewById(R.id.ptcLogin);
        mPswdEditText = (EditText)findViewById(R.id.ptcPassword);
        mTextView = (TextView)findViewById(R.id.textView);

        ///overlay
        final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.ic_main);
        // The overlay is inflated without a parent and added as a full-size child of the root.
        // bringToFront keeps it above the form; lockScreen shows it and unlockScreen hides it.
        mOverlayView = View.inflate(this, R.layout.view_overlay, null);
        rootView.addView(mOverlayView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mOverlayView.bringToFront();

        // Credentials are stored per provider. They are captured in final locals so the click
        // listener can compare the fields against what was saved when the screen opened.
        final String storedUsername = MultidexApplication.getPrefHelper().getUserName(mProvider);
        final String storedPass = MultidexApplication.getPrefHelper().getPasswd(mProvider);

        mLoginEditText.setText(storedUsername);
        mPswdEditText.setText(storedPass);

        // Both login paths share this consumer. Its handlers do their view work through
        // runOnUiThread, so it works whichever thread LoginHelper calls them on.
        Consumer consumer = new Consumer<ReqData>() {
            @Override
            public void accept(ReqData reqData) {
                doOnSuccess(reqData);
            }

            @Override
            protected void onThrow(Throwable th) {
                doOnError(th);
            }
        };

        mSubmitBtn = (Button) findViewById(R.id.submit_btn);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The network check comes before lockScreen, so an offline tap shows a toast
                    // and leaves the form usable.
                    if (!NetworkHelper.isNetworkAvailable()) {
                        Toast.makeText(LoginActivity.this, R.string.check_inet, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If either field is empty the click does nothing and shows no message.
                    if (mLoginEditText.getText().length() > 0 && mPswdEditText.getText().length() > 0) {
                        lockScreen();

                        // Example: saved "a"/"b" and fields left as "a"/"b" gives doLogin; any
                        // edit gives doForceLogin. With nothing saved yet the stored values are
                        // null, equals(null) is false, and the force path is taken.
                        if (mLoginEditText.getText().toString().equals(storedUsername) && mPswdEditText.getText().toString().equals(storedPass)) {
                            LoginHelper.doLogin(LoginActivity.this,mProvider,mLoginEditText.getText().toString(), mPswdEditText.getText().toString(), consumer);
                        } else {
                            LoginHelper.doForceLogin(LoginActivity.this,mProvider,mLoginEditText.getText().toString(), mPswdEditText.getText().toString(), consumer);
                        }
                    }
                } catch (Throwable e) {
                    // Only exceptions thrown while starting a login end up here; failures reported
                    // to the consumer go through doOnError instead.
                    Log.d("test", "", e);
                    Toast.makeText(LoginActivity.this, R.string.login_incorrect, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The field contents are written back only after a successful login, so the next launch
     * prefills them and takes the doLogin path.
     */
    private void doOnSuccess(ReqData reqData) {
        MultidexApplication.getPrefHelper().setUserName(mProvider,mLoginEditText.getText().toString());
        MultidexApplication.getPrefHelper().setPasswd(mProvider,mPswdEditText.getText().toString());

        unlockScreen();
        launchMainActivity(reqData);
    }

    private void doOnError(Throwable th) {

        String errText;
        // A socket timeout gets its own message; every other failure is shown as an authentication
        // error.
        if (th instanceof SocketTimeoutException) {
            errText = getString(R.string.unnable_login);
        } else {
            errText = getString(R.string.error_auth);
        }

        unlockScreen();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                th.printStackTrace();
                Toast.makeText(LoginActivity.this, errText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs directly in the click handler. Disabling the button blocks duplicate submissions while
     * a login is pending.
     */
    private void lockScreen() {
        mLoginEditText.setEnabled(false);
        mPswdEditText.setEnabled(false);
        mSubmitBtn.setEnabled(false);
        mOverlayView.setVisibility(View.VISIBLE);
    }

    private void unlockScreen() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginEditText.setEnabled(true);
                mPswdEditText.setEnabled(true);
                mSubmitBtn.setEnabled(true);
                mOverlayView.setVisibility(View.GONE);
            }
        });
    }

    private void launchMainActivity(ReqData reqData) {
        Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is set because the intent is built from the application context,
        // not from this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(REQ_DATA_EXTRA, reqData);
        startActivity(intent);
        // finish removes the login screen, so Back from the map does not return to it.
        finish();
    }



}
