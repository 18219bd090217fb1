/*
 * Builds the start screen's category choices and launches the next screen. onCreate adds one radio
 * button per category, tagged with its id, and checks the one equal to Session.CATEGORY_ID; each
 * launch button goes through open, which stores the checked button's tag back into
 * Session.CATEGORY_ID before starting the screen.
 */
package com.cylerio.deepselfie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cylerio.deepselfie.consts.AppConst;
import com.cylerio.deepselfie.consts.Session;

/**
 * The start: a template category (Trending or one IMG_MENUS folder), then the live camera or a
 * photo from the gallery or the camera.
 */
public class MainActivity extends Activity {

    private RadioGroup categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        categories = findViewById(R.id.categories);
        addCategory(getString(R.string.trending), -1);
        for (int i = 0; i < AppConst.IMG_MENUS.length; i++) {
            // The label is the part before the comma, so "people,2" gives a button "people" tagged
            // 0.
            addCategory(AppConst.IMG_MENUS[i].split(",")[0], i);
        }
        findViewById(R.id.live).setOnClickListener(v -> open(DeepSelfieActivity.class));
        findViewById(R.id.gallery).setOnClickListener(v -> {
            // Set before open so the photo screen finds it when it starts.
            DeepSelfiePhoto.INPUT_SOURCE = 256;
            open(DeepSelfiePhoto.class);
        });
        findViewById(R.id.camera).setOnClickListener(v -> {
            DeepSelfiePhoto.INPUT_SOURCE = 258;
            open(DeepSelfiePhoto.class);
        });
    }

    private void addCategory(String name, int categoryId) {
        RadioButton button = new RadioButton(this);
        button.setId(View.generateViewId());
        button.setText(name);
        button.setTag(categoryId);
        categories.addView(button);
        // With the default -1 this checks Trending.
        if (categoryId == Session.CATEGORY_ID) {
            categories.check(button.getId());
        }
    }

    private void open(Class<? extends Activity> screen) {
        // The tag is the boxed id set in addCategory.
        Session.CATEGORY_ID = (Integer) findViewById(categories.getCheckedRadioButtonId()).getTag();
        startActivity(new Intent(this, screen));
    }
}
