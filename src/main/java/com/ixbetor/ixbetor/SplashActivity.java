/*
 * Fades in the logo image, then after three seconds opens LoginRegisterActivity and finishes
 * itself so it is not left on the back stack.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class SplashActivity extends Activity {

    ImageView imgView;
    Bitmap bmp;
    ImageView img;
    Animation fadeIn, fromBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        imgView = findViewById(R.id.imageView);
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        imgView.setAnimation(fadeIn);

        // The Handler is bound to the main thread's looper, so nextActivity runs there 3000 ms
        // after onCreate posts it.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                nextActivity();
            }
        }, 3000);
    }

    void nextActivity() {

        Intent intent = new Intent(SplashActivity.this, LoginRegisterActivity.class);
        startActivity(intent);
        finish();
    }

}
