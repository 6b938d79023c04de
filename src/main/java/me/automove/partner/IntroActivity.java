/*
 * Shows three intro slides built on AppIntro2 with the system navigation hidden, then opens
 * MainActivity and finishes when Done or Skip is pressed. The skip button is hidden, so Done is
 * the visible way out. If building the slides throws, MainActivity is started straight away, but
 * this activity stays open behind it. After every slide change the bar flags are applied again
 * after a short delay.
 */
package me.automove.partner;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro2 {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in its own try so a failure here does not stop the slides from being added.
        try {
            // Hide the navigation bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Default slides: title, description, image and background color.
            addSlide(AppIntroFragment.newInstance(getResources().getString(R.string.text1_1),
                    getResources().getString(R.string.text1_2),
                    R.drawable.tela1_partner,
                    Color.parseColor("#FFFFFF")));
            addSlide(AppIntroFragment.newInstance(getResources().getString(R.string.text2_1),
                    getResources().getString(R.string.text2_2),
                    R.drawable.tela2_intro,
                    Color.parseColor("#B05918")));
            addSlide(AppIntroFragment.newInstance(getResources().getString(R.string.text3_1),
                    getResources().getString(R.string.text3_2),
                    R.drawable.tela3_intro,
                    Color.parseColor("#D0661C")));

            // Set after the slides exist; with skip hidden, the progress button carries the user
            // through to Done.
            setFlowAnimation();
            showSkipButton(false);
            setProgressButtonEnabled(true);
            setVibrate(true);
            setVibrateIntensity(30);

            // LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION lay content out as if the bar were hidden,
            // so the slides do not jump when it shows or hides.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }catch (Exception ex){

            ex.printStackTrace();

            // Any failure while building the intro skips straight to MainActivity without calling
            // finish().
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

        }

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Do something when users tap on Skip button.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing keeps Back from returning to the intro.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        hideKeyboard();
    }

    // Hides the system bars again shortly after a slide change
    public void hideKeyboard(){

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                try {

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    // The current flags are read back and FULLSCREEN is ORed in, so
                    // HIDE_NAVIGATION from the line above is kept rather than replaced.
                    getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10);
    }

}
