/*
 * Forwards a view intent to MainActivity and finishes at once. The action (VIEW when absent), data
 * and type are copied, and only the URI read and write grant flags survive from the source.
 * SINGLE_TOP lets an instance already on top receive the intent through onNewIntent.
 */
package com.allevia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class PdfViewerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent src = getIntent();
        Intent launch = new Intent(this, MainActivity.class);
        String baseAction = src.getAction() != null ? src.getAction() : Intent.ACTION_VIEW;
        launch.setAction(baseAction);

        Uri data = src.getData();
        String dataType = src.getType();
        launch.setDataAndType(data, dataType);

        launch.setFlags(src.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launch);
        finish();
    }
}
