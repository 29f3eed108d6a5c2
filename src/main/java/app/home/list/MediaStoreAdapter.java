/*
 * Shows media store items in a RecyclerView, using each item's type field as the view type. Type 0
 * is a group header with a tinted tag and a title; any other value is a file row with name,
 * duration and thumbnail. Each file row's thumbnail is tried first from the file itself, then from
 * the item's artwork URL when one is set, then from a media-art URL the application context builds
 * from the item name. Fresco shows the first that loads. When a load finishes, the file URI is
 * recorded through ImageCacheHelper unless it is already cached.
 */
package app.home.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.hash.samastha.madrasa.online.R;

import app.core.util.DateFormatter;
import app.core.util.ImageCacheHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext appContext;
    public List<MediaStoreItem> items;
    public final int layoutResId;
    /**
     * Fixed 200 by 200 pixel decode size for every thumbnail, not scaled by screen density.
     */
    public final com.facebook.imagepipeline.common.ResizeOptions imageSize;

    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.group_ba_title);
        }
    }

    public static class FileHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public SimpleDraweeView imageView;
        public TextView durationView;

        public FileHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.media_file_name);
            imageView = view.findViewById(R.id.media_file_image);
            durationView = view.findViewById(R.id.media_folder_duration);
        }
    }

    public MediaStoreAdapter(ApplicationContext appContext, List<MediaStoreItem> items, int layoutResId) {
        this.appContext = appContext;
        this.items = items;
        this.layoutResId = layoutResId;
        imageSize = new com.facebook.imagepipeline.common.ResizeOptions(200, 200);
    }

    /**
     * Returns null when there is no list. Otherwise an out-of-range position throws, as List.get
     * does.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored type value is the view type, so onCreateViewHolder and onBindViewHolder must
        // agree with the values held in items.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            ((GroupHolder) holder).titleView.setText(items.get(position).name);
        } else {
            FileHolder fileHolder = (FileHolder) holder;
            MediaStoreItem item = items.get(position);
            if (item != null) {
                fileHolder.nameView.setText(item.name);
                fileHolder.nameView.setVisibility(View.VISIBLE);
                fileHolder.durationView.setText(DateFormatter.formatDuration(item.duration));
                fileHolder.durationView.setVisibility(View.VISIBLE);
            } else {
                fileHolder.nameView.setVisibility(View.GONE);
                fileHolder.durationView.setVisibility(View.GONE);
            }

            if (null != fileHolder.nameView) {
                // Name and duration both take the current theme's title color on every bind.
                if (appContext.themeManager.isDarkTheme()) {
                    fileHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    fileHolder.durationView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                } else {
                    fileHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    fileHolder.durationView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<com.facebook.imagepipeline.request.ImageRequest> requests = new ArrayList<com.facebook.imagepipeline.request.ImageRequest>();
            // Request order sets the fallback order: local file, then the artwork URL if
            // non-empty, then the media-art URL built from the name. An item with no artwork URL
            // yields two requests.
            final Uri uri = Uri.fromFile(new File(items.get(position).path));
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
            builder.setResizeOptions(imageSize);
            requests.add(builder.build());

            if (!TextUtils.isEmpty(item.artworkUrl)) {
                builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.artworkUrl));
                builder.setResizeOptions(imageSize);
                requests.add(builder.build());
            }
            builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(appContext.getMediaArtUrl(item.name)));
            builder.setResizeOptions(imageSize);
            requests.add(builder.build());

            com.facebook.imagepipeline.request.ImageRequest[] rs = requests.toArray(new com.facebook.imagepipeline.request.ImageRequest[requests.size()]);
            com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco
                    .newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(rs, false);
            // Reusing the previous controller lets a recycled row switch images. The origin
            // listener runs when a load finishes and stores the file URI under
            // ImageCacheHelper.createKey of its string when isCached does not already report it.
            com.facebook.drawee.interfaces.DraweeController controller = controllerBuilder
                    .setOldController(fileHolder.imageView.getController())
                    .setImageOriginListener(new com.facebook.drawee.backends.pipeline.info.ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                            if (!ImageCacheHelper.isCached(uri)) {
                                ImageCacheHelper.store(ImageCacheHelper.createKey(uri.toString()), uri.toString());
                            }
                        }
                    })
                    .build();
            fileHolder.imageView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_local_header, viewGroup, false);
            viewHolder = new GroupHolder(v);
            // The header tag takes the theme's primary color at creation, not per bind.
            v.findViewById(R.id.group_bar_tag).setBackgroundColor(appContext.themeManager.getPrimaryColor());
            return viewHolder;
        }

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        viewHolder = new FileHolder(v);
        return viewHolder;
    }
}
