/*
 * Binds a list of ImageItem entries to card rows, each showing a video thumbnail made from the
 * item's path plus a delete icon. Tapping a thumbnail starts ViewImage with the item's path, name
 * and position and the bitmap list as extras. Tapping delete tries to remove the file from
 * storage, and drops the entry only when the file no longer exists, which changes the caller's
 * list in place.
 */
package lorberex.PhotoMotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    Activity activity;
    LayoutInflater      inflater;
    List<ImageItem> items;
    ArrayList<Bitmap> bitmaps=new ArrayList<Bitmap>();
    /**
     * Static, so every adapter shares it; each bind overwrites it with that item's name, leaving
     * the name of whichever row was bound last.
     */
    public  static  String currentPath;

    /**
     * Keeps the caller's lists by reference instead of copying them, so removeItem shortens the
     * caller's list too; resource is not stored.
     */
    public AlbumAdapter(Activity activity, int resource, List<ImageItem> objects,ArrayList<Bitmap> bitmap){
        this.activity = activity;
        items = objects;
        inflater = LayoutInflater.from(activity);

        bitmaps = bitmap;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType)
    {
        return createAlbumViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position)
    {
        bindItem((AlbumViewHolder) holder, position);
    }

    /**
     * Both click listeners capture position as it was at bind time, so each change to items is
     * followed by a full notifyDataSetChanged that rebinds every row with its new index.
     */
    public  void bindItem(final AlbumViewHolder holder, final int position){
        currentPath = items.get(position).getName();
        Log.w("----df-sdhvbhgw",""+currentPath);
        // The thumbnail is decoded from the file at MINI_KIND size on every bind, on the thread
        // that binds rows.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(items.get(position).getPath(),MediaStore.Images.Thumbnails.MINI_KIND);holder.thumbnail.setImageBitmap(thumbnail);
        Log.w("-----sd---positionitem",""+position);


        // listener for current item
        holder.thumbnail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                File file = new File(items.get(position).getPath());
                Log.w("--------file",""+file);
                Intent intent = new Intent(activity,ViewImage.class);
                // ViewImage reads the filepath, bitmap and position extras by these exact key
                // strings.
                intent.putExtra("filepath",items.get(position).getPath());
                intent.putParcelableArrayListExtra("bitmap",bitmaps);
                intent.putExtra("filename",items.get(position).getName());
                intent.putExtra("position",position);
                Log.w("--------positionitem",""+position);
                Log.w("-----getRank()",items.get(position).getPath());
                Log.w("-----getCountry()",items.get(position).getName());
                activity.startActivity(intent);
            }
        });
        holder.deleteIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                File file = new File(items.get(position).getPath());
                Log.w("----fg----worldpopulationlist.get(position).getRank()",items.get(position).getPath());
                Log.w("--------file",""+file);
                Log.w("---dfxvds-----positionitem",""+position);

                // Deletion tries three ways in turn: the path as given, then its canonical form,
                // then, for a file in the app's private files directory, Context.deleteFile with the
                // bare name.
                if (!file.delete()) {
                    boolean deleted = false;
                    try {
                        // The canonical form resolves relative segments and symbolic links, so
                        // this can succeed where the path as given failed.
                        deleted= file.getCanonicalFile().delete();
                        Log.w("-----dsf---file",""+file);
                    } catch (IOException e) {e.printStackTrace();    }
                    // Context.deleteFile takes a bare name inside getFilesDir, so it is tried only
                    // when the file's parent is exactly that directory.
                    if(!deleted && activity.getFilesDir().equals(file.getParentFile())) {
                        activity.deleteFile(file.getName());
                    }
                }
                // The row is removed only once the file is gone.
                if (!file.exists()) {
                    removeItem(position);
                }


                // Runs whether or not deletion worked; after a removal it repeats the refresh
                // removeItem already made.
                notifyDataSetChanged();
            }
        });

    }


    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent,
                                            int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_card, parent, false);
        return new AlbumViewHolder(itemView);
    }



    public class AlbumViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView thumbnail;
        public ImageView deleteIcon;

        public AlbumViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
            deleteIcon = v.findViewById(R.id.deleteicon);
        }

    }
    /**
     * Removing shifts every later index down by one, and a position out of range throws
     * IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

}
