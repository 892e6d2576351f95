/*
 * Static helpers that cache the child views of a gallery grid cell in GridViewHolder and fill them
 * from a GridItem. initHolder must run on a cell view first, because both bind methods use every
 * field it sets without null checks. bindItem sets the type icon, count text and selection mark;
 * bindItemDetail also controls the media info panel, the disable cover and the tag count badge.
 * Type 1 items get the video mark and a time text, while grouped type 2 items with a positive
 * groupId get an icon chosen by shootMode and their item count.
 */
package com.oblatix.sports.gallery;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.ImageViewFixedRatio;

public class GridDrawer {
    public static class GridViewHolder {

        /**
         * Cached lookups so a recycled cell is not searched again on each bind.
         */
        public ImageViewFixedRatio thumbnail;
        public ImageView typeIcon;
        public ImageView selectedIcon;
        public TextView countText;

        public View mediaInfo;
        public ImageView disableCover;

        public TextView tagCountText;
    }

    /**
     * The lookups rely on the cell layout containing all these ids.
     */
    public static void initHolder(GridViewHolder holder, View convertView) {

        // thumbnail view
        holder.thumbnail = (ImageViewFixedRatio) convertView.findViewById(R.id.image_item);

        // type icon
        holder.typeIcon = (ImageView) convertView.findViewById(R.id.image_type_icon);

        // selected icon
        holder.selectedIcon = (ImageView) convertView.findViewById(R.id.image_selected_icon);

        // count text view
        holder.countText = (TextView) convertView.findViewById(R.id.text_count);

        holder.mediaInfo = convertView.findViewById(R.id.media_info);

        holder.disableCover = (ImageView) convertView.findViewById(R.id.image_disable_cover);

        // tag icon
        holder.tagCountText = (TextView) convertView.findViewById(R.id.text_tag_count);
    }

    /**
     * Each branch sets both typeIcon visibility and countText, so a recycled cell keeps nothing
     * from its previous item.
     */
    public static void bindItem(GridViewHolder holder, StickyGridAdapter.GridItem grid) {

        // update state
        if (grid.type == 1) {

            // set type icon
            holder.typeIcon.setImageResource(R.drawable.video_mark);
            holder.typeIcon.setVisibility(View.VISIBLE);

            // A zero or negative duration leaves the text blank instead of showing a formatted
            // zero.
            if (grid.duration > 0) {

                // has duration
                holder.countText.setText(Util.formatSeconds(grid.duration));
            } else {

                holder.countText.setText("");
            }
        } else if (grid.type == 2 && grid.grouped && grid.groupId > 0) {
            // Mode 9 and any mode not listed share the continuous_shooting_mark drawable; 10 and
            // 14 have their own.
            if (grid.shootMode == 9) {
                //显示组图张数
                holder.typeIcon.setImageResource(R.drawable.continuous_shooting_mark);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else if (grid.shootMode == 10) {
                //显示延时摄影张数
                holder.typeIcon.setImageResource(R.drawable.time_lapse_mark);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else if (grid.shootMode == 14) {
                //显示全景张数
                holder.typeIcon.setImageResource(R.drawable.pt_mark);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else {
                //显示组图张数
                holder.typeIcon.setImageResource(R.drawable.continuous_shooting_mark);
                holder.typeIcon.setVisibility(View.VISIBLE);
            }
            holder.countText.setText(String.valueOf(grid.itemCount));
        } else {
            holder.typeIcon.setVisibility(View.GONE);
            holder.countText.setText("");
        }

        // update selection icon
        if (grid.selected) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    /**
     * needPay only matters for grouped items, where it shows the disable cover.
     */
    public static void bindItemDetail(GridViewHolder holder, StickyGridAdapter.GridItem grid, boolean needPay) {
        // Becomes true only for a type 1 item with a positive tagCount, which decides whether the
        // tag badge shows.
        boolean display = false;

        // set 无cover状态
        holder.disableCover.setVisibility(View.GONE);

        // update state
        if (grid.type == 1) {

            display = true;
            holder.mediaInfo.setVisibility(View.VISIBLE);
            // set type icon
            holder.typeIcon.setImageResource(R.drawable.video_mark);

            // The folder path decides the text: a folder ending in DVREC or EMREC shows grid.time
            // as a clock, and any other, or no path, shows the duration.
            String folder = FileRepository.getInstance().getFolderPath(grid.folderId);
            if (!TextUtils.isEmpty(folder) && (folder.endsWith("DVREC") || folder.endsWith("EMREC"))) {
                holder.countText.setText(Util.formatClock(grid.time));
            } else {
                holder.countText.setText(Util.formatSeconds(grid.duration));
            }

            // Example: a video with tagCount 3 shows a badge reading 3, and one with tagCount 0
            // hides it.
            if (grid.tagCount <= 0) {
                display = false;
            }

        } else if (grid.type == 2 && grid.grouped && grid.groupId > 0) {
            holder.mediaInfo.setVisibility(View.VISIBLE);
            if (grid.shootMode == 9) {
                //显示组图张数
                holder.typeIcon.setImageResource(R.drawable.continuous_shooting_mark);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else if (grid.shootMode == 10) {
                //显示延时摄影张数
                holder.typeIcon.setImageResource(R.drawable.time_lapse_mark);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else if (grid.shootMode == 14) {
                //显示全景张数
                holder.typeIcon.setImageResource(R.drawable.pt_mark);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else {
                //显示组图张数
                holder.typeIcon.setImageResource(R.drawable.continuous_shooting_mark);
                holder.typeIcon.setVisibility(View.VISIBLE);
            }
            holder.countText.setText(String.valueOf(grid.itemCount));
            // Both branches keep the tag badge hidden; needPay only adds the cover.
            if (needPay) {
                // 遮罩
                holder.disableCover.setVisibility(View.VISIBLE);
                display = false;

            } else {
                display = false;
            }

        } else {

            holder.mediaInfo.setVisibility(View.GONE);

            display = false;
        }

        // update selection icon
        if (grid.selected) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }

        // update state
        if (display) {

            holder.tagCountText.setText(String.valueOf(grid.tagCount));

            holder.tagCountText.setVisibility(View.VISIBLE);
        } else {

            holder.tagCountText.setVisibility(View.GONE);
        }
    }
}
