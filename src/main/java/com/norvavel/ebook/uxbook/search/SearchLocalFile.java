/*
 * Activity that looks for file names containing typed text and lists the matches in a text view. A
 * click on the search button rejects empty input with a message; otherwise it shows the
 * newline-separated paths returned by searchFile.
 */
package com.norvavel.ebook.uxbook.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.R;

import java.io.File;

public class SearchLocalFile extends Activity {

    private EditText searchEt;
    private Button searchBtn;
    private TextView fileTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchlocal);
        fileTV = (TextView) findViewById(R.id.keywordTV);
        searchEt = (EditText) findViewById(R.id.searchET);
        searchBtn = (Button) findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String fileName = searchEt.getText().toString();
                if (fileName.equals("")) {
                    fileTV.setText("文件名不能为空！");
                    return;
                }
                fileTV.setText(searchFile(fileName));

            }
        });
    }

    /**
     * Scans only the direct entries of the root directory, not subfolders, and matching is a
     * case-sensitive substring test, so "ook" matches "book" but not "OOK". Each match adds its
     * path plus a newline; with no match the not-found message is returned instead.
     */
    private String searchFile(String fileName) {
        String result = "";
        File[] folder = new File("/").listFiles();
        // null when the root cannot be listed
        for (File file : folder == null ? new File[0] : folder) {
            if (file.getName().indexOf(fileName) >= 0) {
                result += file.getPath() + "\n";
            }
        }
        if (result.equals("")) {
            result = "找不到你所要找的文件！";
        }
        return result;
    }

}
