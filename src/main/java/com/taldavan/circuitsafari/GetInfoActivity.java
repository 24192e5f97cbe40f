/*
 * Displays a file's name, description, MIME type, modification time and size, all read from the
 * launching intent's extras.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.tasks.TextUtil;

import java.util.Date;

public class GetInfoActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_info_layout);
        Intent intent = getIntent();
        TextView fileNameView = (TextView) findViewById(R.id.file_name);
        fileNameView.setText(intent.getStringExtra("FileName"));
        TextView descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setText(intent.getStringExtra("Description"));
        // The MIME type extra must be present, because it is compared against the folder type
        // below.
        String mimeType = intent.getStringExtra("MimeType");
        TextView mimeTypeView = (TextView) findViewById(R.id.mime_type);
        mimeTypeView.setText(mimeType);
        long modifiedTime = intent.getLongExtra("ModifiedTime", 0);
        TextView modifiedTimeView = (TextView) findViewById(R.id.modified_time);
        // Times at least 24 hours old get the date format and newer ones the time format. A file
        // changed two hours ago shows only its time, while one changed three days ago shows its
        // date. The span is 86,400,000 ms, which fits in an int.
        Date yesterday = new Date(new Date().getTime() - 1000 * 60 * 60 * 24);
        boolean
                longFormat = modifiedTime <= yesterday.getTime();
        Date modifiedDate = new Date(modifiedTime);
        modifiedTimeView.setText(longFormat ?
                DriveFilePickerActivity.dateFormat.format(modifiedDate) :
                DriveFilePickerActivity.timeFormat.format(modifiedDate));
        TextView fileSizeView = (TextView) findViewById(R.id.file_size);
        fileSizeView.setText(TextUtil.formatThousands(intent.getLongExtra("FileSize", 0)) + " B");
        // Folders show no size, so both the size and its label are hidden; INVISIBLE keeps their
        // space in the layout.
        boolean isFolder = mimeType.equals("application/vnd.google-apps.folder");
        fileSizeView.setVisibility(isFolder ? View.INVISIBLE : View.VISIBLE);
        View fileSizeNameView = findViewById(R.id.file_size_name);
        fileSizeNameView.setVisibility(isFolder ? View.INVISIBLE : View.VISIBLE);
    }
}
