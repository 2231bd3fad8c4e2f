/*
 * Builds the album screen: each file in the album folder becomes an ImageItem carrying its path
 * and name, shown in a two-column grid through AlbumAdapter, which starts with an empty bitmap
 * list.
 */
package lorberex.PhotoMotion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import lorberex.PhotoMotion.engine.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The album: every video in the album folder, two a row, through AlbumAdapter.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        List<ImageItem> items = new ArrayList<>();
        // Every file in the folder gets a row, whatever its extension, in the order listFiles
        // returns them.
        for (File file : FileHelper.getAlbumFolder(this).listFiles()) {
            items.add(new ImageItem(file.getPath(), file.getName()));
        }
        RecyclerView albumList = findViewById(R.id.albumList);
        albumList.setLayoutManager(new GridLayoutManager(this, 2));
        albumList.setAdapter(new AlbumAdapter(this, R.layout.album_card, items, new ArrayList<Bitmap>()));
    }
}
