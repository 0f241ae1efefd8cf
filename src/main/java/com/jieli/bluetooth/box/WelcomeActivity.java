/*
 * Launch screen that walks a chain of gates before opening MainActivity. The end of the welcome
 * animation shows a user agreement dialog once, remembered under the "auth" preference. Runtime
 * permissions come next, then a GPS check, then Bluetooth enabling. Each step calls the next only
 * on success, and a refused permission or a Bluetooth adapter left off shows an exit message
 * instead. When Bluetooth must be switched on, the chain resumes in the RCSP callback's
 * onAdapterStatus.
 */
package com.jieli.bluetooth.box;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.jl_dialog.Jl_Dialog;
import com.jieli.jl_dialog.interfaces.OnViewClickListener;

public class WelcomeActivity extends AppCompatActivity {

    private static final String TAG = "WelcomeActivity";

    JL_BluetoothRcsp mJLBluetoothRcsp;
    ImageView imageView;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult so that only this
     * request's results are handled.
     */
    private int mRequestCode = 7117;
    /**
     * The whole array is requested at once whenever any one entry is missing.
     */
    private String[] mPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Registered in enableBluetooth, so it is reached after enable(). An adapter that stays off
     * ends in the exit message; an enabled one moves on to MainActivity.
     */
    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bLeEnabled) {
            super.onAdapterStatus(bEnabled, bLeEnabled);
            if (!bEnabled) {
                JL_MessageBox.showExit(imageView, R.string.msg_failed_to_request_permission, null);
                return;
            }

            startMainActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        imageView = (ImageView) findViewById(R.id.imageView_welcome);
        // MainActivity clears this context again in its onDestroy.
        JL_MessageBox.setContext(this);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_welcome);
        // Setting even an empty listener makes the root layout clickable, so it consumes taps on
        // the splash screen.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        if (imageView != null) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.welcome);
            imageView.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showAuthDialog();
                }
            });
        }
    }

    private void showAuthDialog() {
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(this);
        // The flag defaults to false, so the agreement dialog appears on first launch.
        boolean auth = preferences.getBoolean("auth", false);
        if (!auth) {
            // The dialog body is a WebView showing the agreement page bundled in the app's assets.
            WebView webView = new WebView(this);
            webView.loadUrl("file:///android_asset/user_agreement.html");
            Jl_Dialog.builder()
                    .left(getString(R.string.auth_exit))
                    .right(getString(R.string.auth_agree))
                    .width(0.9f)
                    .height(0.9f)
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            // Declining closes the launch screen without requesting anything.
                            finish();
                        }
                    })
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            fragment.dismiss();
                            requestUserPermission();
                        }
                    })
                    .contentLayoutView(webView)
                    .build().show(getSupportFragmentManager(), "auth");
        } else {
            requestUserPermission();
        }
    }

    private void requestUserPermission() {
        // Agreement is stored before permissions are asked, so a later refusal does not bring the
        // dialog back.
        PreferencesHelper.putBooleanValue(this, "auth", true);
        requestPermissions(mPermissions);
    }

    public void requestPermissions(final String[] permissions) {
        // Below Android M, permissions are granted at install, so the loop is skipped and the
        // chain goes straight to the granted branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // Returns at once; the chain resumes in onRequestPermissionsResult.
                    requestPermissions(permissions, mRequestCode);
                    return;
                }
            }
        }

        onPermissionStatus(PackageManager.PERMISSION_GRANTED, "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == mRequestCode) {
            // Only the first denied permission is reported. An empty results array (a cancelled
            // request) counts as denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        onPermissionStatus(grantResults[i], permissions[i]);
                        return;
                    }
                }
                onPermissionStatus(0 == grantResults.length ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED, "");
            }
        }
    }

    private void onPermissionStatus(int code, String permission) {
        if (code != PackageManager.PERMISSION_GRANTED) {
            JL_MessageBox.showExit(imageView, R.string.msg_failed_to_request_permission, null);
        } else {
            checkGps();
        }
    }

    private void checkGps() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS being off.
        boolean bGPS = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!bGPS) {
            // Quit finishes the screen and ends the process. OK continues to Bluetooth without
            // checking GPS again.
            JL_MessageBox.showConfirmation(imageView, R.string.open_gps_tip,
                    R.string.button_text_quit, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WelcomeActivity.this.finish();
                            System.exit(0);
                        }
                    }, R.string.button_text_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JL_MessageBox.dismiss();
                            enableBluetooth();
                        }
                    });
        } else {
            enableBluetooth();
        }
    }

    private void enableBluetooth() {
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getApplicationContext());
        if (null != mJLBluetoothRcsp) {
            mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
            // An adapter that is already on goes straight to MainActivity; otherwise enable() is
            // called and the callback continues the chain.
            if (mJLBluetoothRcsp.isEnabled()) {
                startMainActivity();
            } else {
                mJLBluetoothRcsp.enable();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only unregisters when enableBluetooth got as far as creating the instance.
        if (null != mJLBluetoothRcsp)
            mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    /**
     * Finishing here keeps Back in MainActivity from returning to the splash screen.
     */
    private void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        WelcomeActivity.this.startActivity(intent);
        WelcomeActivity.this.finish();
    }

}
