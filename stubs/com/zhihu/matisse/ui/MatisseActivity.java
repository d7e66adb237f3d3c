// Stand-in for Matisse (not served): lists the device's images (MediaStore), newest first; the
// user ticks up to maxSelectable of them and "完成" answers their Uris.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.SelectionCreator;
import java.util.ArrayList;

public class MatisseActivity extends Activity {
  private final ArrayList<Uri> images = new ArrayList<>();
  private final ArrayList<Uri> chosen = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SelectionCreator spec = SelectionCreator.current;
    Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    try (Cursor cursor =
        getContentResolver()
            .query(collection, new String[] {MediaStore.Images.Media._ID}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
      while (cursor != null && cursor.moveToNext()) {
        images.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
      }
    }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    Button done = new Button(this);
    done.setText("完成");
    done.setOnClickListener(v -> finishWith(chosen));
    ListView list = new ListView(this);
    list.setAdapter(
        new BaseAdapter() {
          @Override
          public int getCount() {
            return images.size();
          }

          @Override
          public Object getItem(int position) {
            return images.get(position);
          }

          @Override
          public long getItemId(int position) {
            return position;
          }

          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            Uri uri = images.get(position);
            LinearLayout row = new LinearLayout(MatisseActivity.this);
            ImageView thumb = new ImageView(MatisseActivity.this);
            if (spec != null && spec.imageEngine != null) {
              spec.imageEngine.loadThumbnail(MatisseActivity.this, spec.gridExpectedSize, thumb, uri);
            }
            CheckBox box = new CheckBox(MatisseActivity.this);
            box.setText(uri.getLastPathSegment());
            box.setChecked(chosen.contains(uri));
            box.setOnCheckedChangeListener(
                (button, checked) -> {
                  if (!checked) {
                    chosen.remove(uri);
                  } else if (spec == null || chosen.size() < spec.maxSelectable) {
                    chosen.add(uri);
                  } else {
                    button.setChecked(false);
                  }
                });
            // Thumbnails are square at half of gridExpectedSize, for example 150 pixels for a size
            // of 300, and zero-sized when no chooser settings are current, so nothing shows.
            row.addView(thumb, new LinearLayout.LayoutParams(spec == null ? 0 : spec.gridExpectedSize / 2, spec == null ? 0 : spec.gridExpectedSize / 2));
            row.addView(box);
            return row;
          }
        });
    root.addView(done);
    root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(root);
  }

  private void finishWith(ArrayList<Uri> uris) {
    Intent data = new Intent();
    // Only the Uris are returned; Matisse's own activity also returns the file paths and the
    // original-image flag.
    data.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, new ArrayList<>(uris));
    setResult(RESULT_OK, data);
    finish();
  }
}
