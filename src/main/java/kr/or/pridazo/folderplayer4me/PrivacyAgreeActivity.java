/*
 * Decides whether the app opens on a one-time privacy agreement screen or goes straight to
 * MainActivity. onCreate reads a boolean from a private preferences file. If the flag is already
 * true, or the device locale is not Korean, the activity forwards at once and finishes. Otherwise
 * it shows the agreement layout with two scrollable texts loaded from assets. OK stores the flag
 * and forwards, while Cancel closes the activity without storing anything, so the screen appears
 * again on the next launch.
 */
package kr.or.pridazo.folderplayer4me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

public class PrivacyAgreeActivity extends Activity {
    private static final String TAG = "PrivacyAgreeActivity";

    Context mContext;

    SharedPreferences mSharedPreferences;
    SharedPreferences.Editor mSharedPreferencesEditor;

    TextView privacy_agree_title_tv;
    TextView privacy_agree_policy_tv;
    TextView privacy_agree_content_1_tv;
    Button privacy_agree_ok_btn, privacy_agree_cancel_btn;
    String key_privacyAgree = "key_privacyAgree";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // The preferences file name and the stored key are the same string; the editor made next
        // is reused by isPrivacyAgree_setTrue.
        mSharedPreferences = getSharedPreferences(key_privacyAgree, MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();

        if (isPrivacyAgree()) {
            goMainActivity();

        } else {
            // Locale.equals compares language, country and variant exactly, so only ko and ko_KR
            // pass the check below; Korean with any other country forwards straight to
            // MainActivity.
            Locale locale_curr = getCurrentLocale(mContext);

            // The agreement screen is only shown for Korean locales
            if (locale_curr.equals(Locale.KOREAN) || locale_curr.equals(Locale.KOREA)) {
                setContentView(R.layout.activity_privacy_agree);
                setUI();
            } else {
                goMainActivity();
            }
        }
    }

    private void setUI() {
        privacy_agree_title_tv = (TextView) findViewById(R.id.privacy_agree_title_tv);

        privacy_agree_policy_tv = (TextView) findViewById(R.id.privacy_agree_policy_tv);
        privacy_agree_policy_tv.setMovementMethod(new ScrollingMovementMethod());
        privacy_agree_policy_tv.setText(UtilStatic.readTextFileFromAssets(mContext,
                "text/privacy_policy.txt"));

        privacy_agree_content_1_tv = (TextView) findViewById(R.id.privacy_agree_content_1_tv);
        privacy_agree_content_1_tv.setMovementMethod(new ScrollingMovementMethod());
        privacy_agree_content_1_tv.setText(UtilStatic.readTextFileFromAssets(mContext,
                "text/privacy_agree.txt"));

        privacy_agree_ok_btn = (Button) findViewById(R.id.privacy_agree_ok_btn);
        privacy_agree_cancel_btn = (Button) findViewById(R.id.privacy_agree_cancel_btn);

        privacy_agree_ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is saved before forwarding so the next launch skips this
                        // screen.
                        isPrivacyAgree_setTrue();
                        goMainActivity();
                    }
                }).start();

            }
        });

        privacy_agree_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the flag false, so onCreate shows the agreement again next time.
                finish();
            }
        });
    }

    private Locale getCurrentLocale(Context context){
        // From API 24 the configuration holds a locale list whose first entry is the primary one;
        // older versions expose a single locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    private void goMainActivity() {
        Intent goMainIntent = new Intent(mContext, MainActivity.class);
        startActivity(goMainIntent);

        // Finishing removes this activity from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private boolean isPrivacyAgree() {
        // Defaults to false when nothing is stored, so a first launch counts as not agreed.
        return mSharedPreferences.getBoolean(key_privacyAgree, false);
    }

    private void isPrivacyAgree_setTrue() {
        mSharedPreferencesEditor.putBoolean(key_privacyAgree, true);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        mSharedPreferencesEditor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
