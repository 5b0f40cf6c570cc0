/*
 * Lists users from EMUserManager whose username contains the "digist" argument, or all users when
 * it is empty, showing nick, signature and a rounded avatar for each row. setUpView builds the
 * filtered list once and hands it to MyAdapter. getView reuses rows through ViewHolder and loads
 * avatar thumbnails off the UI thread, using a shared AvatorUtils cache keyed by file name. A
 * static helper builds a fade-in animation.
 */
package com.norleto.start.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.norleto.start.R;
import com.norleto.start.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactTelListFragment extends BaseFragment {
	private ListView list;
	private List<EMUser> userList;
	private MyAdapter adapter;

	@Override
	protected View setViewLayout() {
		View view = inflater.inflate(R.layout.contact_tel_list_fragment, container, false);
		return view;
	}

	@Override
	protected void findViewById() {
		list = (ListView) getView().findViewById(R.id.list);
	}

	@Override
	protected void setUpView() {
		// Matching is a plain substring test: with digist 138, usernames 13800 and 91380 are kept
		// and 1238 is dropped. Users with an empty username are skipped.
		String digistText = getArguments().getString("digist");
		Map<String, EMUser> alluser = EMUserManager.getInstance().getAllUsers();
		userList = new ArrayList<EMUser>();
		if (TextUtils.isEmpty(digistText)) {
			userList.addAll(alluser.values());
		} else {
			for (Map.Entry<String, EMUser> entry : alluser.entrySet()) {
				EMUser user = entry.getValue();
				if (!TextUtils.isEmpty(user.getUsername())) {
					int i = user.getUsername().indexOf(digistText);
					if (i >= 0) {
						userList.add(entry.getValue());
					}
				}
			}
		}
		adapter = new MyAdapter(userList);
		list.setAdapter(adapter);
	}

	@Override
	protected void onClickEvent(View paramView) {

	}

	@Override
	protected void loadAndShowData() {

	}

	/**
	 * Keeps the list reference given at construction and reads it on every call.
	 */
	class MyAdapter extends BaseAdapter {
		private List<EMUser> mList;

		public MyAdapter(List<EMUser> mList) {
			this.mList = mList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public EMUser getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.dial_row_contact, parent, false);
				holder.header = (TextView) convertView.findViewById(R.id.header);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.signature = (TextView) convertView.findViewById(R.id.signature);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			EMUser user = getItem(position);
			holder.name.setText(user.getNick());
			if (!TextUtils.isEmpty(user.getSignature())) {
				holder.signature.setVisibility(View.VISIBLE);
				holder.signature.setText(user.getSignature());
			} else {
				holder.signature.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(user.getAvatorUrl())) {
				// The file name is the text after the last slash, e.g. a/b/pic.png gives pic.png
				// and cache key thpic.png. It is set as the avatar's tag so that a late load can
				// tell whether the row was reused.
				final String imagename = user.getAvatorUrl().substring(
						user.getAvatorUrl().lastIndexOf("/") + 1,
						user.getAvatorUrl().length());
				holder.avatar.setTag(imagename);
				Bitmap bitmap = (Bitmap) AvatorUtils.getAvatorCache().get("th" + imagename);
				if (bitmap == null) {
					final ViewHolder capturedHolder = holder;
					AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							// The default avatar shows while the thumbnail loads, replacing any
							// image left from a recycled row.
							capturedHolder.avatar.setImageResource(com.normetix.R.drawable.default_avatar);
						}

						@Override
						protected Bitmap doInBackground(Void... params) {
							File file = UserUtil.getThumbAvatorPath(imagename);
							Bitmap bp = null;
							// A missing thumbnail file yields null, which onPostExecute turns into
							// the default avatar.
							if (!file.exists()) {
								return null;
							}
							bp = BitmapFactory.decodeFile(file.getAbsolutePath());
							if (bp != null) {
								Bitmap roundedBitmap = ImageUtils
										.getRoundedCornerBitmap(bp);
								// The source bitmap is recycled once the rounded copy exists, so
								// only the rounded one is returned and cached.
								bp.recycle();
								bp = roundedBitmap;
							}
							return bp;
						}

						@Override
						protected void onPostExecute(Bitmap result) {
							// If the tag no longer equals imagename, the row now shows another
							// user and the image is not set there, but a loaded bitmap is still
							// cached for later rows.
							boolean sameRow = imagename.equals(capturedHolder.avatar.getTag());
							if (result != null) {
								if (sameRow) {
									capturedHolder.avatar.setImageBitmap(result);
								}
								AvatorUtils.getAvatorCache().put("th" + imagename, result);
							} else if (sameRow) {
								capturedHolder.avatar.setImageResource(com.normetix.R.drawable.default_avatar);
							}
						}

					};

					// From API 11 on, tasks run on the thread pool so several avatars load in
					// parallel; older versions use plain execute.
					if (Build.VERSION.SDK_INT > 10) {
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						asyncTask.execute();
					}
				} else {
					holder.avatar.setImageBitmap(bitmap);
				}
			} else {
				// Clearing the tag makes any load still running for this reused row skip setting
				// its image.
				holder.avatar.setTag(null);
				holder.avatar.setImageResource(com.normetix.R.drawable.default_avatar);
			}
			return convertView;
		}

		public class ViewHolder {
			TextView header;
			TextView name;
			TextView signature;
			ImageView avatar;
		}

	}

	/**
	 * Returns a new animation from fully transparent to opaque over durationMillis.
	 */
	public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
		AlphaAnimation inAlphaAnimation = new AlphaAnimation(0, 1);
		inAlphaAnimation.setDuration(durationMillis);
		return inAlphaAnimation;
	}

}
