/*
 * Produces a group's avatar in the background and shows it in a list row. Bitmaps are cached under
 * the group id joined to the member count with "_", so a change in membership misses the cache. On
 * a miss, a fresh composite is built from the members and also stored on the group as bytes. The
 * UI step caches the result and skips drawing when the row's tag no longer matches the group.
 */
package com.norleto.start.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.easemob.user.AvatorUtils;
import com.norleto.start.R;
import com.ixsarex.chat.EMGroup;

public class GroupRoomAvatorLoadAsyncTask extends AsyncTask<Void, Void, Bitmap> {
	Context mcontext;
	EMGroup group;
	ImageView imageView;
	public GroupRoomAvatorLoadAsyncTask(Context mcontext, EMGroup group, ImageView imageView) {
		this.mcontext = mcontext;
		this.group = group;
		this.imageView = imageView;

	}

	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		if (group != null) {
			if (AvatorUtils.getAvatorCache().get(group.getGroupId() + "_" + group.getMembers().size()) == null) {
				for (String key : AvatorUtils.getAvatorCache().snapshot().keySet()) {
					// Removes one stale entry of this group: for id "g1", key "g1_3" matches,
					// while "g10_3" starts with "g1" but its last underscore sits at index 3, not
					// 2, so it is kept.
					if (key.startsWith(group.getGroupId()) && key.lastIndexOf('_') == group.getGroupId().length()) {
						AvatorUtils.getAvatorCache().remove(key);
						break;
					}
				}
				bitmap = CommonUtils.getGroupRoomPhoto(mcontext, group.getMembers());
				if (bitmap != null) {
					group.setPhoto(CommonUtils.Bitmap2Bytes(bitmap));
				}
			} else {
				bitmap = AvatorUtils.getAvatorCache().get(group.getGroupId() + "_" + group.getMembers().size());
			}

		}
		return bitmap;

	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);

		// A null group or failed build shows the group icon instead. A row recycled for another
		// group meanwhile is left alone.
		boolean sameRow = group == null || group.getGroupId().equals(imageView.getTag());
		if (result != null) {
			if (sameRow) {
				imageView.setImageBitmap(result);
			}
			// Cached even for a recycled row, so the next bind for this group can hit the cache;
			// result is only non-null when group is non-null.
			AvatorUtils.getAvatorCache().put(group.getGroupId() + "_" + group.getMembers().size(), result);
		} else if (sameRow) {
			imageView.setImageResource(R.drawable.group_icon);
		}
	}

}
