package com.cylerio.deepselfie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the saved picture or recorded GIF named by the PATH_KEY extra and shares it.
 */
public class PublishActivity extends Activity {

    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        path = getIntent().getStringExtra("PATH_KEY");
        ((ImageView) findViewById(R.id.publish_image)).setImageBitmap(BitmapFactory.decodeFile(path));
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    private void share() {
        // A file Uri in an intent is refused from API 24 on unless the VM policy allows it.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(path.endsWith(".gif") ? "image/gif" : "image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
}
