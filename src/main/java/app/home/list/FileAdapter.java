/*
 * Shows a list of files in a RecyclerView, one row per File with its name, last-modified date, a
 * readable size and an icon chosen from the MIME type of its path. onCreateViewHolder inflates the
 * caller-supplied layout into a FileViewHolder, and onBindViewHolder fills it from the files list,
 * colouring text by the current theme. Image and video files get a Fresco thumbnail loaded from
 * the file itself, audio gets a fixed icon and other types a tinted generic icon. A tap on a row's
 * menu view goes to the listener set through setListener with the row position, and removeFile
 * drops an entry with a removal animation.
 */
package app.home.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.hash.samastha.madrasa.online.R;

import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;
import app.home.util.MimeTypes;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    /**
     * Held by reference and changed in place by removeFile; a null list makes the adapter report
     * zero rows.
     */
    public List<File> files;
    public int layoutId;
    /**
     * May stay null, in which case menu taps are ignored.
     */
    public ItemClickListener listener;

    public FileAdapter(ApplicationContext context, List<File> files, int layoutId) {
        this.context = context;
        this.files = files;
        this.layoutId = layoutId;
    }

    /**
     * Returns null only when the list itself is null; an index outside the list still throws from
     * List.get.
     */
    public File getFile(int index) {
        if (files != null)
            return files.get(index);
        return null;
    }

    /**
     * The lookup uses equals, so any File with the same path matches; a null or absent file leaves
     * the list unchanged.
     */
    public void removeFile(File file) {
        if (files != null && file != null) {
            int index = files.indexOf(file);
            if (index >= 0) {
                files.remove(index);
                notifyItemRemoved(index);
                // Rows after the removed one move up by one, and each menu handler captured its
                // position at bind time, so those rows are rebound to pick up their new indices.
                notifyItemRangeChanged(index, files.size());
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        FileViewHolder itemHolder = (FileViewHolder) holder;
        // Any exception thrown while binding is caught below and only logged, so the row keeps
        // whatever was set before the failure.
        try {
            // The position is captured when the row is bound, so it stays correct only as long as
            // rows are rebound after the list changes, as removeFile does.
            itemHolder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(position, view);
                    }
                }
            });

            File file = getFile(position);

            //Theme
            if (context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                itemHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                itemHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                itemHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                itemHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            String title = "";
            if (file != null) {
                title = file.getName();
            }
            itemHolder.titleView.setText(title);

            String modified = DateFormatter.format(context, new Date(file.lastModified()), null);
            itemHolder.modifiedView.setText(modified);

            String size = "";
            // "#.#" keeps at most one decimal and drops a trailing zero: 1536 bytes gives 1.5 with
            // the kilobyte suffix, 2048 bytes gives 2.
            DecimalFormat df = new DecimalFormat("#.#");

            // Both thresholds are strict, so exactly 1048576 bytes falls into the kilobyte branch
            // and shows 1024, and exactly 1024 bytes shows 1024 with the bytes suffix.
            if (file.length() > 1024 * 1024) {
                size = df.format(file.length() / (1024.0 * 1024.0)) + " " +
                        context.getResources().getString(R.string.megabyte_short);
            } else if (file.length() > 1024) {
                size = df.format(file.length() / 1024.0) + " " +
                        context.getResources().getString(R.string.kilobyte_short);
            } else {
                size = df.format(file.length()) + " " +
                        context.getResources().getString(R.string.bytes);
            }
            itemHolder.sizeView.setText(size);


            // The type comes from the path alone; a null result takes the generic icon branch at
            // the end.
            String mimeType = MimeTypes.getMimeType(file.getPath());
            // A recycled row may still carry the generic icon's tint.
            itemHolder.iconView.clearColorFilter();
            if (mimeType != null)
            {
                if (mimeType.contains("audio")) {
                    itemHolder.iconView.setImageResource(R.drawable.ic_audio);
                }
                else if (mimeType.contains("image") || mimeType.contains("video")) {
                    // The file URI makes the thumbnail the file's own content, decoded by Fresco.
                    Uri uri = Uri.fromFile(file);
                    ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);

                    ImageRequest request = builder.build();

                    com.facebook.drawee.controller.AbstractDraweeControllerBuilder controllerBuilder =
                            com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                    // Passing the current controller lets Fresco reuse it for this recycled row
                    // instead of creating a new one.
                    controllerBuilder.setOldController(itemHolder.iconView.getController());
                    controllerBuilder.setImageRequest(request);
                    controllerBuilder.setControllerListener(
                            new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo,
                                      Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);
                        }

                        @Override
                        public void onIntermediateImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo) {
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                        }
                    });
                    itemHolder.iconView.setController(controllerBuilder.build());
                }
                else {
                    itemHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    // The tint has alpha 200 of 255; the clearColorFilter call above removes it
                    // again when the row is rebound to another type.
                    itemHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            }
            else {
                itemHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                itemHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new FileViewHolder(v);
    }

    @Override
    public int getItemCount() {
        if (files != null)
            return files.size();
        return 0;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the row views once when the holder is created; the layout must contain title,
     * modified, size, icon and context ids, with icon being a SimpleDraweeView.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView modifiedView;
        public TextView sizeView;
        public SimpleDraweeView iconView;
        public ImageView menuView;

        public FileViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            modifiedView = v.findViewById(R.id.modified);
            sizeView = v.findViewById(R.id.size);
            iconView = v.findViewById(R.id.icon);
            menuView = v.findViewById(R.id.context);
        }
    }

    /**
     * Receives the position captured at bind time and the tapped menu view.
     */
    public interface ItemClickListener {
        void onItemClick(int position, View v);
    }
}
