package com.norleto.start.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.norleto.start.AppTestSupport;
import com.norleto.start.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * My profile (nickname, signature, sex, avatar; my avatar full size) against the HTTP
 * stand-in, and the empty nickname it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

	private String number;
	private MyProfileActivity profile;

	@Before
	public void setUp() throws Exception {
		number = AppTestSupport.newUser();
		AppTestSupport.login(number);
		profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		AppTestSupport.logout();
	}

	private JSONObject serverUser() throws Exception {
		return AppTestSupport.getJson("/norleto/start/users/" + AppTestSupport.loginName(number))
				.getJSONArray("entities").getJSONObject(0);
	}

	/** taps the row, types the text into the field editor it opens, saves and hands the result back */
	private void editField(int row, String text) {
		profile.findViewById(row).performClick();
		Intent editor = shadowOf(profile).getNextStartedActivity();
		assertEquals(ModifyContactItemActivity.class.getName(), editor.getComponent().getClassName());
		ModifyContactItemActivity edit = Robolectric.buildActivity(ModifyContactItemActivity.class, editor).setup().get();
		((EditText) edit.findViewById(R.id.edit_text)).setText(text);
		edit.findViewById(R.id.right_button).performClick();
		shadowOf(profile).receiveResult(editor, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	@Test
	public void nickSignatureAndSexAreSavedOnTheServer() throws Exception {
		editField(R.id.rl_nick_name, "Neo");
		editField(R.id.rl_individuality_signature, "Hello there");
		assertTrue(AppTestSupport.waitFor(() -> {
			try {
				return "Hello there".equals(serverUser().getString("signature"));
			} catch (Exception e) {
				return false;
			}
		}, 20000));
		assertEquals("Neo", serverUser().getString("nick"));
		assertEquals("Neo", ((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString());

		profile.findViewById(R.id.rl_sex).performClick();
		Dialog sexDialog = ShadowDialog.getLatestDialog();
		sexDialog.findViewById(R.id.rb_female).performClick();
		sexDialog.findViewById(R.id.entrue).performClick();
		assertTrue(AppTestSupport.waitFor(() -> profile.getString(R.string.update_gender_success)
				.equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals("F", serverUser().getString("sex"));
		assertEquals(profile.getString(R.string.female), ((TextView) profile.findViewById(R.id.tv_sex)).getText().toString());

		profile.onBackPressed();
		assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("isChanged", false));
	}

	@Test
	public void emptyNicknameIsRefused() throws Exception {
		editField(R.id.rl_nick_name, "   ");
		assertEquals(profile.getString(R.string.nick_no_null), ShadowToast.getTextOfLatestToast());
		assertTrue(TextUtils.isEmpty(serverUser().getString("nick")));
		profile.onBackPressed();
		assertTrue(!shadowOf(profile).getResultIntent().getBooleanExtra("isChanged", true));
	}

	@Test
	public void newAvatarIsUploadedAndShownFullSize() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the camera of the action sheet leaves its photo in tmp.jpg
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(profile.getExternalCacheDir(), "tmp.jpg"));
		profile.findViewById(R.id.rl_change_avator).performClick();
		Intent sheet = shadowOf(profile).getNextStartedActivity();
		assertEquals(ActionSheet.class.getName(), sheet.getComponent().getClassName());
		shadowOf(profile).receiveResult(sheet, Activity.RESULT_OK, new Intent().putExtra("isLocal", false));
		Intent cropIntent = shadowOf(profile).getNextStartedActivity();
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		crop.crop(null);
		shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);

		assertTrue(AppTestSupport.waitFor(() -> {
			try {
				return !TextUtils.isEmpty(serverUser().getString("picture"));
			} catch (Exception e) {
				return false;
			}
		}, 30000));
		String picture = serverUser().getString("picture");
		assertTrue(picture, picture.startsWith("http://127.0.0.1:8086/norleto/start/avator/"));
		byte[] stored = AppTestSupport.get(picture.substring(picture.indexOf("/norleto")));
		assertTrue(stored.length > 0);

		// the avatar opens full size, fetched from the server
		profile.findViewById(R.id.iv_show_image).performClick();
		Intent big = shadowOf(profile).getNextStartedActivity();
		assertEquals(picture, big.getStringExtra("remotepath"));
		Robolectric.buildActivity(ShowBigImage.class, big).setup();
		// saved under the user's avatar name when the user is among the loaded contacts, else under the file's id
		File local = EMUserManager.getInstance().hasUser(big.getStringExtra("username"))
				? UserUtil.getAvatorPath(big.getStringExtra("username"))
				: new File(UserUtil.getImagePath(), picture.substring(picture.lastIndexOf('/') + 1));
		assertTrue(AppTestSupport.waitFor(() -> local.length() == stored.length, 20000));
		assertArrayEquals(stored, Files.readAllBytes(local.toPath()));
	}
}
