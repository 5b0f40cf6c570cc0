/*
 * Shows one phone-book contact and lets the user edit and save it, delete it, or invite it by SMS.
 * Data arrives asynchronously: onResume subscribes to six NotificationCenter ids and doRequest
 * asks CMTContactService for the contact and its detail. didReceivedNotification then fills the
 * name boxes, the phone rows and the email, company, address and birthday fields. The right button
 * toggles between read-only and edit mode; the second press collects every field into a
 * CMTALLContactDetail and sends an update request. Avatar, ringtone and birthday come from child
 * activities or a date picker and wait in fields until that save. Back or the left button in edit
 * mode drops the changes by requesting the contact again.
 */
package com.norleto.start.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.user.CMTALLContactDetail;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactDetail;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.Document;
import com.easemob.user.service.NotificationCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.domain.DetailItem;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.NetUtil;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.chat.EMChatConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录好友的详细页面
 */
public class ContactDetailActivity extends BaseActivity implements
        NotificationCenter.NotificationCenterDelegate {
    /**
     * Log tag; the only use is the debug line that follows the avatar compression in
     * onActivityResult.
     */
    private static final String TAG = ContactDetailActivity.class.getSimpleName();
    protected String username;
    /**
     * Rows for the read-only phone list, rebuilt from scratch each time a contact arrives under
     * notification 27.
     */
    private List<DetailItem> mDetailitems = new ArrayList<DetailItem>();
    private List<View> phoneView = new ArrayList<View>();
    private LinearLayout mParentPhoneView;
    private RelativeLayout mRlAddPhone;
    private ImageView mIvAddPhone;
    private Button mEditBtn, mBackBtn;
    private RelativeLayout mBirthdayLayout;
    /**
     * True while the screen is in edit mode. onResume skips reloading, the avatar is not
     * refreshed, and back reverts instead of closing.
     */
    private boolean isEdited = false;
    /**
     * Set once an update request has been sent; later right-button taps only show a "processing"
     * toast. setUpView resets it.
     */
    private boolean isSaved = false;
    // 生日
    private CMTContactDetail.Event mBirthday;
    // 公司
    private CMTContactDetail.Company mCompany;
    // 地址
    private CMTContactDetail.Address mAddress;

    private EditText mEtFirstName, mEtLastName, mEtEmail, mEtCompany, mEtAddress;
    private TextView mTvBirthday, mTvRingtone, mTvtitle;
    private ImageView mIvAvatar;
    private CMTContactDetail.Email mEmail;

    /**
     * Raw contact id from the "sys_id" extra, or -1 when absent. doRequest sends nothing for -1,
     * and save uses this value as the contact ID.
     */
    private int mContactRawId;

    private RelativeLayout mRingtoneLayout;
    /**
     * String form of the picked ringtone URI; stays null until one is picked. It seeds the
     * picker's current selection and is sent as custom_ringtone_uri on save.
     */
    private String mRingtoneUri;
    private LinearLayout mLlDelContact;
    /**
     * Request codes that onActivityResult uses to tell the ringtone picker, the avatar source
     * sheet and the cropper apart.
     */
    private static final int REQUEST_CODE_PICK_RINGTONE = 0;
    private static final int REQUEST_CODE_BEFORE_CROP = 1;
    private static final int REQUEST_CODE_CROP = 2;

    /**
     * 本地联系人头像数据
     */
    private byte[] mHeadBitmapBytes;
    /**
     * 服务器端联系人头像的 dataId
     */
    private long photoDataId;

    /**
     * Millis of the last birthday picked in this screen; 0 means none yet, so the picker opens on
     * today.
     */
    private long longBirthday;
    /**
     * True when the intent carries a "usercard" extra; the delete row is then hidden.
     */
    private boolean fromUserCard;
    /**
     * Last contact delivered by notification 27; null until then. Editing, saving and inviting all
     * read its fields.
     */
    private CMTContact_S sUser;
    private LinearLayout invite_user_layout;
    private View view_vertical_devide11;
    /**
     * Spinner shown only while a single-number SMS invite is pending; notification 37 dismisses
     * it.
     */
    private ProgressDialog mPdialog;
    private ImageLoader imageLoader;
    /**
     * Image options built in setUpView and reused by setAvatar for every load.
     */
    private DisplayImageOptions options;

    /**
     * Layout for this screen, supplied to the base activity.
     */
    @Override
    protected int getContentViewID() {
        return R.layout.contact_details;
    }

    /**
     * Reads the intent extras before binding views, so fromUserCard is already known when the
     * delete row may be hidden at the end.
     */
    @Override
    protected void findViewById() {
        phoneView.clear();
        mContactRawId = getIntent().getIntExtra("sys_id", -1);
        if (getIntent().hasExtra("usercard")) {
            fromUserCard = true;
        }

        mParentPhoneView = (LinearLayout) findViewById(R.id.phone_layout);
        mEtFirstName = (EditText) findViewById(R.id.et_first);
        mEtLastName = (EditText) findViewById(R.id.et_last);
        mEditBtn = (Button) findViewById(R.id.right_button);
        mBackBtn = (Button) findViewById(R.id.left_button);
        mEtEmail = (EditText) findViewById(R.id.et_email);
        mEtCompany = (EditText) findViewById(R.id.et_company);
        mEtAddress = (EditText) findViewById(R.id.et_address);
        mTvBirthday = (TextView) findViewById(R.id.tv_birthday);
        mTvRingtone = (TextView) findViewById(R.id.tv_ringtone);
        mRlAddPhone = (RelativeLayout) findViewById(R.id.rl_addPhone);
        mIvAddPhone = (ImageView) findViewById(R.id.iv_add_toPhonebook);
        mTvtitle = (TextView) findViewById(R.id.message_title);
        mBirthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
        mRingtoneLayout = (RelativeLayout) findViewById(R.id.ringtone_layout);
        mIvAvatar = (ImageView) findViewById(R.id.avatar);
        mLlDelContact = (LinearLayout) findViewById(R.id.delete_contact_layout);
        invite_user_layout = (LinearLayout) findViewById(R.id.invite_user_layout);
        view_vertical_devide11 = (View) findViewById(R.id.view_vertical_devide11);
        if (fromUserCard) {
            mLlDelContact.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the screen into its initial read-only state and prepares avatar loading; data is
     * fetched later, in onResume.
     */
    @Override
    protected void setUpView() {

        isSaved = false;

        // Headers handed to the image downloader as extra data. The access token is read once
        // here, when the options are built.
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("Authorization","Bearer " + EMChatConfig.getInstance().AccessToken);
        maps.put("Accept","application/octet-stream");

        // Default avatar while loading, for an empty URI and on failure; cached in memory and on
        // disk. RGB_565 uses 2 bytes per pixel instead of 4, and corners are rounded with radius
        // 45.
        options = new DisplayImageOptions.Builder().showImageOnLoading(com.normetix.R.drawable.default_avatar) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(com.normetix.R.drawable.default_avatar)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(com.normetix.R.drawable.default_avatar)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .extraForDownloader(maps)
                .displayer(new RoundedBitmapDisplayer(45)) // 设置成圆角图片
                .build(); // 创建配置过得DisplayImageOption对象
        imageLoader = ImageLoader.getInstance();

        // The activity is the listener for each of these views; onClickEvent switches on the
        // clicked view's id.
        mEditBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mIvAddPhone.setOnClickListener(this);
        mBirthdayLayout.setOnClickListener(this);
        mRingtoneLayout.setOnClickListener(this);
        mIvAvatar.setOnClickListener(this);
        mLlDelContact.setOnClickListener(this);

        // Read-only start: birthday and ringtone rows disabled, add-phone row hidden, avatar not
        // clickable. Entering edit mode turns these on.
        mBirthdayLayout.setEnabled(false);
        mRingtoneLayout.setEnabled(false);
        mRlAddPhone.setVisibility(View.GONE);
        mIvAvatar.setClickable(false);
        mTvtitle.setText(R.string.contact_details);
        // The invite row's listener is later kept or removed by notification 27, depending on the
        // contact's main-phone flag.
        invite_user_layout.setOnClickListener(this);
    }

    /**
     * Dispatches every click by view id; the right button holds the edit/save state machine.
     */
    @Override
    protected void onClickEvent(View v) {
        switch (v.getId()) {

            // 选择头像
            case R.id.avatar:
                // The action sheet returns with an "isLocal" flag; the REQUEST_CODE_BEFORE_CROP
                // branch of onActivityResult passes the chosen image on to the cropper.
                startActivityForResult(
                        new Intent(ContactDetailActivity.this, ActionSheet.class)
                                .putExtra("return-data", true), REQUEST_CODE_BEFORE_CROP);
                break;
            // 生日
            case R.id.birthday_layout:
                // The picker opens on the birthday picked earlier in this screen if there is one,
                // otherwise on today; a birthday loaded from the server is text only and does not
                // seed it.
                Calendar calendar = Calendar.getInstance();
                if (longBirthday != 0) {
                    calendar.setTimeInMillis(longBirthday);
                } else {
                    calendar.setTimeInMillis(new Date().getTime());
                }

                // Calendar.MONTH is 0-based and so is the picker's month, so they pass straight
                // through.
                DatePickerDialog _DatePickerDialog = new DatePickerDialog(ContactDetailActivity.this, dateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)) {

                    // Keeps the dialog title in step with the scrolled date; month + 1 turns the
                    // 0-based month into a calendar month, e.g. 1990, 4, 12 gives 1990, the year
                    // label, 5, the month label, 12, the day label.
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        super.onDateChanged(view, year, month, day);

                        setTitle(new StringBuilder()
                                .append(year)
                                .append(ContactDetailActivity.this.getString(R.string.year))
                                .append(month + 1)
                                .append(ContactDetailActivity.this.getString(R.string.month))
                                .append(day).append(
                                        ContactDetailActivity.this.getString(R.string.day)).toString());
                    }
                };

                _DatePickerDialog.show();
                break;
            // 铃声
            case R.id.ringtone_layout:
                doPickRingtone();
                break;

            // Asks for confirmation first; the confirm button sends the delete only when sUser is
            // loaded and has a positive ID.
            case R.id.delete_contact_layout:
                // 删除联系人
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_contact)
                        .setMessage(R.string.are_you_delteContact)
                        .setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // No UI change happens here; the request goes to CMTContactService
                                // and this screen only reacts if a notification arrives.
                                if (sUser != null && sUser.ID > 0) {
                                    Log.v("PhonebookDaoImp", "delete sUser 不为空");

                                    CMTContactService.getInstance().doRequestDelContact(
                                            String.valueOf(sUser.ID));

                                }
                            }

                        })
                        .setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
                            // Cancel does nothing beyond closing the dialog.
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        }).create().show();
                break;
            // In edit mode this discards edits: doRequest fetches the contact again and the
            // notifications overwrite the fields, then every control returns to read-only. Outside
            // edit mode it closes the screen.
            case R.id.left_button:
                if (isEdited) {
                    // 编辑中返回时，放弃修改并重新加载联系人
                    doRequest();
                    isEdited = !isEdited;
                    mEditBtn.setText(R.string.edit);
                    mEtFirstName.setEnabled(false);
                    mEtFirstName.setBackgroundDrawable(null);
                    mEtLastName.setEnabled(false);
                    mEtLastName.setBackgroundDrawable(null);
                    mEtEmail.setEnabled(false);
                    mEtCompany.setEnabled(false);
                    mEtAddress.setEnabled(false);
                    mBirthdayLayout.setEnabled(false);
                    mRingtoneLayout.setEnabled(false);
                    mRlAddPhone.setVisibility(View.GONE);

                    // A stored value will be rewritten by notification 33, but a field with no
                    // stored value would keep the typed text, so it is cleared here; the three
                    // checks below do the same for company, address and birthday.
                    if (mEmail == null ||
                            TextUtils.isEmpty(mEmail.emailAdress)) {
                        mEtEmail.setText("");
                    }

                    if (mCompany == null ||
                            TextUtils.isEmpty(mCompany.companyName)) {
                        mEtCompany.setText("");
                    }

                    if (mAddress == null ||
                            TextUtils.isEmpty(mAddress.formattedAddress)) {
                        mEtAddress.setText("");
                    }

                    if (mBirthday == null ||
                            TextUtils.isEmpty(mBirthday.date)) {
                        mTvBirthday.setText("");
                    }

                    mIvAvatar.setClickable(false);
                } else {
                    finish();
                }

                break;
            // First press enters edit mode and rebuilds the phone rows as editable; second press
            // validates and sends the update.
            case R.id.right_button:
                // While an update is in flight, further presses only show a toast.
                if (isSaved) {
                    // 正在更新通讯录,请稍等
                    ToastUtil.showShort(ContactDetailActivity.this, getString(R.string.processing));
                } else {
                    // 切换编辑状态：进入编辑，或保存修改
                    if (sUser == null) {
                        // Nothing has loaded yet, so there are no phones to edit and no contact to
                        // save.
                        break;
                    }
                    // Flipped before branching: true means this press enters edit mode, false
                    // means it saves.
                    isEdited = !isEdited;
                    if (isEdited) {

                        mEtFirstName.requestFocus();
                        mIvAvatar.setClickable(true);
                        // Each row gets a fresh Phone copied field by field, so whatever a row
                        // writes into its item's phone lands on the copy and not on the objects
                        // inside sUser.
                        List<CMTContact.Phone> phones = sUser.phones;

                        mParentPhoneView.removeAllViews();
                        // 手机
                        for (int i = 0; i < phones.size(); i++) {
                            CMTContact.Phone sysPhone = phones.get(i);
                            DetailItem item = new DetailItem();
                            item.setRawId(sUser.ID);

                            CMTContact.Phone newPhone = new CMTContact.Phone();
                            newPhone.phoneNumber = new String(sysPhone.phoneNumber);
                            newPhone.dataid = sysPhone.dataid;
                            newPhone.label = sysPhone.label;
                            newPhone.type_phone = sysPhone.type_phone;

                            item.setPhone(newPhone);
                            item.setCanEdited(true);
                            item.setEdited(true);
                            View iteView = AndroidUtilities.getDetailItem(item, ContactDetailActivity.this);
                            mParentPhoneView.addView(iteView);
                        }

                        // enable(true) only touches rows that carry a DetailItem tag; it attaches
                        // delete confirmations and shows a lock on rows that cannot be edited.
                        enable(true);

                        mEditBtn.setText(R.string.save);
                        mRlAddPhone.setVisibility(View.VISIBLE);
                    } else {
                        // Save path: reads the current text of every field; the birthday is
                        // whatever text the birthday label shows.
                        String newFirstName = mEtFirstName.getText().toString();
                        String newLastName = mEtLastName.getText().toString();
                        String newEmail = mEtEmail.getText().toString();
                        String newBirthday = mTvBirthday.getText().toString();
                        String newAddress = mEtAddress.getText().toString();
                        String newCompanyName = mEtCompany.getText().toString();

                        // The saved contact's ID is the intent's sys_id, not sUser.ID.
                        int rawId = mContactRawId;
                        List<CMTContact.Phone> newPhones = new ArrayList<CMTContact.Phone>();
                        // Keeps only tagged rows whose number is non-blank after trimming; rows
                        // holding "123", "  " and "" yield just "123".
                        int childCount = mParentPhoneView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = mParentPhoneView.getChildAt(i);
                            if (child.getTag() != null) {
                                DetailItem item = (DetailItem) child.getTag();
                                CMTContact.Phone phone = item.getPhone();
                                if (phone != null && !TextUtils.isEmpty(phone.phoneNumber.trim())) {
                                    newPhones.add(item.getPhone());
                                }
                            }
                        }

                        // At least one phone number is required; the method returns here before
                        // anything is built or sent.
                        if (newPhones.size() == 0) {
                            // 手机号码为空
                            ToastUtil.showShort(ContactDetailActivity.this, R.string.phone_is_null);
                            return;
                        }

                        // Loaded detail objects are updated in place so their existing ids travel
                        // with the save; a missing one is created with the constructor values
                        // shown, so even an empty field is sent as an entry.
                        if (mEmail != null) {
                            mEmail.emailAdress = newEmail;
                        } else {
                            mEmail = new CMTContactDetail.Email(-1L, 1, newEmail);
                        }

                        if (mCompany != null) {
                            mCompany.companyName = newCompanyName;
                        } else {
                            mCompany = new CMTContactDetail.Company(-1L, 1, newCompanyName);
                        }

                        if (mBirthday != null) {
                            mBirthday.date = newBirthday;
                        } else {
                            mBirthday = new CMTContactDetail.Event(-1L, 3, newBirthday);
                        }

                        if (mAddress != null) {
                            mAddress.formattedAddress = newAddress;
                        } else {
                            mAddress = new CMTContactDetail.Address(-1L, 1, newAddress);
                        }

                        // A new contact object carries only the phones, names, ID and main-phone
                        // flag; any other fields of sUser are not copied.
                        CMTContact_S updatedUser = new CMTContact_S();
                        updatedUser.phones.addAll(newPhones);
                        updatedUser.firstName = newFirstName;
                        updatedUser.lastName = newLastName;
                        updatedUser.ID = rawId;
                        updatedUser.isHasCamTalkMainPhone = sUser.isHasCamTalkMainPhone;

                        // Each SparseArray holds exactly one entry, keyed by the object's hashCode
                        // only to get some int key; readers such as notification 33 take whatever
                        // sits at keyAt(0).
                        CMTContactDetail detail = new CMTContactDetail();
                        detail.RawContactId = String.valueOf(rawId);
                        detail.AddressArray = new SparseArray<CMTContactDetail.Address>();
                        detail.EmailArray = new SparseArray<CMTContactDetail.Email>();
                        detail.CompanyArray = new SparseArray<CMTContactDetail.Company>();
                        detail.EventArray = new SparseArray<CMTContactDetail.Event>();
                        detail.AddressArray.put(mAddress.hashCode(), mAddress);
                        detail.EmailArray.put(mEmail.hashCode(), mEmail);
                        detail.CompanyArray.put(mCompany.hashCode(), mCompany);
                        detail.EventArray.put(mBirthday.hashCode(), mBirthday);

                        // Avatar bytes stay null unless a crop finished in this screen;
                        // photoDataId comes from the last detail received.
                        detail.icons = mHeadBitmapBytes;
                        detail.iconId = photoDataId;
                        detail.custom_ringtone_uri = mRingtoneUri;

                        CMTALLContactDetail allContactDetail = new CMTALLContactDetail(updatedUser, detail);
                        // Notification 30 later shows the success toast and closes the screen;
                        // until then isSaved blocks further saves.
                        CMTContactService.getInstance().doRequestUpdateContact(allContactDetail);
                        isSaved = true;
                        mEditBtn.setText(R.string.edit);
                        mRlAddPhone.setVisibility(View.GONE);
                        mIvAvatar.setClickable(false);
                    }

                }

                break;
            // Invite row: only clickable while the contact has no main phone (see notification
            // 27).
            case R.id.invite_user_layout:
                showDialog_Layout(ContactDetailActivity.this);
                break;
            // Adds a blank, editable phone row. The tag is set here so the save loop collects it;
            // its delete icon removes the row without asking, unlike rows set up by enable.
            case R.id.iv_add_toPhonebook:
                DetailItem newItem = new DetailItem();
                CMTContact.Phone phone = new CMTContact.Phone();
                phone.phoneNumber = "";
                newItem.setPhone(phone);

                newItem.setCanEdited(true);
                newItem.setEdited(true);
                final View view = AndroidUtilities.getDetailItem(newItem, ContactDetailActivity.this);
                view.setTag(newItem);
                ImageView ivDel = (ImageView) view.findViewById(R.id.iv_flag);
                ImageView ivMsg = (ImageView) view.findViewById(R.id.iv_message);
                ImageView ivPhone = (ImageView) view.findViewById(R.id.iv_phone);
                ImageView ivLock = (ImageView) view.findViewById(R.id.iv_lock);
                ivDel.setVisibility(View.VISIBLE);
                ivLock.setVisibility(View.GONE);
                ivMsg.setVisibility(View.GONE);
                ivPhone.setVisibility(View.GONE);
                EditText et = (EditText) view.findViewById(R.id.et_phoneNum);
                et.setEnabled(true);
                et.requestFocus();

                ivDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mParentPhoneView.removeView(view);
                    }
                });

                mParentPhoneView.addView(view);
                break;
        }
    }

    /**
     * Invites the contact by SMS. A single number is sent straight away with a spinner until
     * notification 37; several numbers go to DialogActivity as a list so the user can choose.
     */
    private void showDialog_Layout(Context ctxContext) {
        // With no network, it only shows a toast and returns.
        if (!NetUtil.getInstance().hasNetwork(ctxContext)) {
            ToastUtil.showShort(ctxContext, R.string.network_not_connection);
            return;
        }
        HashMap<String,String> friendlists = new HashMap<String, String>();
        ArrayList<String> list = new ArrayList<String>();
        // The first name is used, or the last name when the first name is the empty string.
        String name = "";
        if(sUser.getFirstName().equals(""))
            name = sUser.getLastName();
        else
            name = sUser.getFirstName();
        for(int i=0;i<sUser.phones.size();i++)
        {
            CMTContact.Phone phone = sUser.phones.get(i);
            list.add(phone.phoneNumber);
        }

        // One number, e.g. "5551234", becomes the map {"5551234" -> name} and is sent at once.
        if(list.size()==1) {
            friendlists.put(list.get(0),name);
            CMTContactService.getInstance().doSMSInviteUser(friendlists);

            mPdialog = new ProgressDialog(ContactDetailActivity.this);
            mPdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPdialog.setMessage(getString(R.string.smsprocessing));
            mPdialog.show();
        }
        else{
            // "from" = 1 plus the name and the full number list go to DialogActivity; this screen
            // does not wait for a result.
            Intent intent = new Intent(ContactDetailActivity.this, DialogActivity.class);
            intent.putExtra("from", 1);
            intent.putExtra("name",name);
            intent.putStringArrayListExtra("invite_list", list);
            startActivity(intent);
        }

    }

    /**
     * 切换电话号码、邮箱、公司等内容的可编辑状态
     * @param isEnable 内容是否可以更改
     */
    private void enable(boolean isEnable) {
        // Only rows tagged with a DetailItem are changed; untagged children keep their current
        // look.
        int childSize = mParentPhoneView.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = mParentPhoneView.getChildAt(i);
            if (child.getTag() != null) {
                final DetailItem item =
                        (DetailItem) child.getTag();
                EditText et = (EditText) child
                        .findViewById(R.id.et_phoneNum);
                ImageView ivDel = (ImageView) child.findViewById(R.id.iv_flag);

                // A fresh listener is attached on every call; confirming removes that row from the
                // list, and the removal is only sent with the next save.
                ivDel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ContactDetailActivity.this)
                                .setTitle(R.string.delete_contact)
                                .setMessage(R.string.del_phone_number)
                                .setPositiveButton(R.string.ok,
                                        new AlertDialog.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                mParentPhoneView
                                                        .removeView(child);
                                            }
                                        }

                                )
                                .setNegativeButton(R.string.cancel,
                                        new AlertDialog.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                            }
                                        }).create().show();

                    }
                });

                ImageView ivMsg = (ImageView) child.findViewById(R.id.iv_message);
                ImageView ivPhone = (ImageView) child.findViewById(R.id.iv_phone);
                ImageView ivLock = (ImageView) child.findViewById(R.id.iv_lock);

                // Editing on: editable rows show delete and unlock their text box, fixed rows show
                // a lock, and message and call icons are hidden. Editing off shows message and
                // call icons and locks each box.
                if (isEnable) {
                    if (item.isCanEdited()) {
                        ivDel.setVisibility(View.VISIBLE);
                        ivLock.setVisibility(View.GONE);
                        et.setEnabled(isEnable);
                    } else {
                        ivDel.setVisibility(View.GONE);
                        ivLock.setVisibility(View.VISIBLE);
                    }
                    ivMsg.setVisibility(View.GONE);
                    ivPhone.setVisibility(View.GONE);
                } else {
                    ivLock.setVisibility(View.GONE);
                    ivDel.setVisibility(View.GONE);
                    ivMsg.setVisibility(View.VISIBLE);
                    ivPhone.setVisibility(View.VISIBLE);
                    et.setEnabled(isEnable);
                }

            }
        }

        mEtEmail.setEnabled(isEnable);
        mEtCompany.setEnabled(isEnable);
        mEtAddress.setEnabled(isEnable);
        mEtFirstName.setEnabled(isEnable);
        // Both name boxes get the edit-box background whatever isEnable is; the read-only paths in
        // onClickEvent and onBackPressed clear it with setBackgroundDrawable(null).
        mEtFirstName.setBackgroundResource(android.R.drawable.editbox_background);
        mEtLastName.setBackgroundResource(android.R.drawable.editbox_background);
        mEtLastName.setEnabled(isEnable);
        // When the contact has no names, the first-name box shows a phone number as a placeholder
        // (notification 27); clearing both boxes lets the user type a real name.
        if (TextUtils.isEmpty(sUser.firstName) && TextUtils.isEmpty(sUser.lastName)) {
            mEtFirstName.setText("");
            mEtLastName.setText("");
        }

        mBirthdayLayout.setEnabled(isEnable);
        mRingtoneLayout.setEnabled(isEnable);
    }

    /**
     * Left empty; data arrives through the notifications requested in onResume.
     */
    @Override
    protected void loadAndShowData() {

    }

    /**
     * Observers are registered before doRequest so no response is missed. While editing, no reload
     * happens, so returning from the ringtone picker, action sheet or cropper keeps the typed
     * changes.
     */
    @Override
    protected void onResume() {
        NotificationCenter.getInstance().addObserver(this, 27);
        NotificationCenter.getInstance().addObserver(this, 29);
        NotificationCenter.getInstance().addObserver(this, 33);
        NotificationCenter.getInstance().addObserver(this, 30);
        NotificationCenter.getInstance().addObserver(this, 24);
        NotificationCenter.getInstance().addObserver(this, 37);
        if (!isEdited) {
            doRequest();
        }

        super.onResume();
    }

    /**
     * 根据系统 mContactRawId 请求联系人及其详情
     */
    private void doRequest() {
        if (mContactRawId != -1) {
            CMTContactService.getInstance().doRequestSingleSysContact(mContactRawId);
            CMTContactService.getInstance()
                    .doRequestContactDetail(String.valueOf(mContactRawId));
        }
    }

    /**
     * Removes the same six ids added in onResume; notifications sent while another activity is on
     * top, such as a picker, are not received.
     */
    @Override
    protected void onPause() {
        // 移除 notification
        NotificationCenter.getInstance().removeObserver(this, 27);
        NotificationCenter.getInstance().removeObserver(this, 29);
        NotificationCenter.getInstance().removeObserver(this, 33);
        NotificationCenter.getInstance().removeObserver(this, 30);
        NotificationCenter.getInstance().removeObserver(this, 24);
        NotificationCenter.getInstance().removeObserver(this, 37);

        super.onPause();
    }

    /**
     * args[0] is always cast to Document before the id is checked; the payload type depends on the
     * id.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        Document doc = (Document) args[0];
        if (id == 27) {
            // Replaces sUser even in edit mode; the save path reads sUser's main-phone flag.
            sUser = (CMTContact_S) doc.getObject();
            if (sUser != null) {
                // 加载头像路径
                if (!isEdited) {
                    setAvatar(sUser, mIvAvatar);
                }

                // With no names, the first phone number fills the first-name box, with a leading
                // "00" turned into "+", e.g. "0044123" becomes "+44123".
                if (TextUtils.isEmpty(sUser.firstName) && TextUtils.isEmpty(sUser.lastName)) {
                    String displayPhoneName = sUser.phones.get(0).phoneNumber;
                    if (displayPhoneName.startsWith("00")) {
                        displayPhoneName = "+" + displayPhoneName.substring(2);
                    }
                    mEtFirstName.setText(displayPhoneName);
                } else {

                    // Middle name and first name are joined without a separator, e.g. "A" and "Bo"
                    // give "ABo".
                    mEtFirstName.setText(new StringBuilder().append(sUser.middleName)
                            .append(sUser.firstName).toString());

                    mEtLastName.setText(sUser.lastName);
                }

                mDetailitems.clear();
                // With the main-phone flag set, inviting is switched off and rows are ordered as
                // main phones, then sub-list phones, then normal phones.
                if (sUser.isHasCamTalkMainPhone) {
                    invite_user_layout.setVisibility(View.GONE);
                    invite_user_layout.setOnClickListener(null);
                    view_vertical_devide11.setVisibility(View.GONE);

                    List<CMTContact.Phone> mainPhones = sUser.getCamTalkMainPhones();
                    for (CMTContact.Phone main : mainPhones) {
                        DetailItem item = new DetailItem();
                        item.setRawId(sUser.ID);
                        item.setPhone(main);
                        this.mDetailitems.add(item);
                    }


                    List<CMTContact.Phone> subPhones = sUser.getCamTalkSubList();
                    for (CMTContact.Phone sub : subPhones) {
                        DetailItem item = new DetailItem();
                        item.setRawId(sUser.ID);
                        item.setPhone(sub);
                        this.mDetailitems.add(item);
                    }

                    List<CMTContact.Phone> normalPhones = sUser.getNormalPhones();
                    for (CMTContact.Phone normal : normalPhones) {
                        DetailItem item = new DetailItem();
                        item.setRawId(sUser.ID);
                        item.setPhone(normal);
                        this.mDetailitems.add(item);
                    }
                } else {
                    // Without the flag, inviting is switched on and the phones appear in stored
                    // order.
                    invite_user_layout.setVisibility(View.VISIBLE);
                    invite_user_layout.setOnClickListener(this);
                    view_vertical_devide11.setVisibility(View.VISIBLE);

                    List<CMTContact.Phone> phones = sUser.phones;
                    for (CMTContact.Phone p : phones) {
                        DetailItem item = new DetailItem();
                        item.setRawId(sUser.ID);
                        item.setPhone(p);
                        this.mDetailitems.add(item);
                    }

                }


                // The old rows are dropped and rebuilt, so repeated notifications do not duplicate
                // rows.
                mParentPhoneView.removeAllViews();
                for (int i = 0; i < mDetailitems.size(); i++) {
                    DetailItem item = mDetailitems.get(i);
                    View phoneView = AndroidUtilities.getDetailItem(item, ContactDetailActivity.this);
                    mParentPhoneView.addView(phoneView);
                }

            }
        } else if (id == 33) {
            // Each field takes the first entry of its array; a field whose array is null or empty
            // keeps its previous value and text.
            CMTContactDetail detail = (CMTContactDetail) doc.getObject();
            if (detail != null) {
                photoDataId = detail.iconId;
                if (detail.EmailArray != null && detail.EmailArray.size() > 0) {
                    mEmail = detail.EmailArray.get(detail.EmailArray.keyAt(0));
                    mEtEmail.setText(mEmail.emailAdress);
                }

                if (detail.CompanyArray != null && detail.CompanyArray.size() > 0) {
                    mCompany = detail.CompanyArray.get(detail.CompanyArray.keyAt(0));
                    mEtCompany.setText(mCompany.companyName);
                }

                if (detail.AddressArray != null && detail.AddressArray.size() > 0) {
                    mAddress = detail.AddressArray.get(detail.AddressArray.keyAt(0));
                    mEtAddress.setText(mAddress.formattedAddress);
                }

                if (detail.EventArray != null && detail.EventArray.size() > 0) {
                    mBirthday = detail.EventArray.get(detail.EventArray.keyAt(0));
                    mTvBirthday.setText(mBirthday.date);
                }
            }
        } else if (id == 30) {
            ToastUtil.showShort(ContactDetailActivity.this, R.string.save_sucess);
            finish();
        } else if (id == 24) {
            finish();
        } else if (id == 37) {
            // 0, -1 and 1 pick the success, exception and failure toasts; any other value leaves
            // the spinner showing.
            Integer flag = (Integer) doc.getObject();
            if (flag == 0) {
                mPdialog.dismiss();
                ToastUtil.showShort(ContactDetailActivity.this, getString(R.string.sms_invite_success));
            } else if (flag == -1) {
                mPdialog.dismiss();
                ToastUtil.showShort(ContactDetailActivity.this, getString(R.string.sms_invite_exception));
            } else if (flag == 1) {
                mPdialog.dismiss();
                ToastUtil.showShort(ContactDetailActivity.this, getString(R.string.sms_invite_fail));
            }
        }
    }

    /**
     * Sets the picked date to midnight and compares it with now. Today's midnight is before now,
     * so today passes; tomorrow is after now and returns true.
     */
    private boolean isDateAfter(DatePicker tempView) {
        Calendar mCalendar = Calendar.getInstance();
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.set(tempView.getYear(), tempView.getMonth(), tempView.getDayOfMonth(), 0, 0, 0);

        return tempCalendar.after(mCalendar);
    }

    /**
     * Accepts a picked date only if it is not in the future, storing its millis and showing it in
     * the same year/month/day format as the dialog title.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // A rejected future date only shows a toast; the earlier birthday stays.
            if (!isDateAfter(view)) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Only the date is set, so longBirthday keeps the current time of day; the picker
                // only reads the date back.
                longBirthday = cal.getTimeInMillis();

                mTvBirthday.setText(new StringBuilder()
                        .append(year)
                        .append(ContactDetailActivity.this.getString(R.string.year))
                        .append(monthOfYear + 1)
                        .append(ContactDetailActivity.this.getString(R.string.month))
                        .append(dayOfMonth).append(ContactDetailActivity.this.getString(R.string.day)).toString());

            } else {
                ToastUtil.showShort(CTX, R.string.birthday_cannot_choose);
            }
        }
    };

    /**
     * Loads the contact's avatar URI with the shared options; on success the bitmap is wrapped
     * again with radius 45 and no margin, matching the displayer set in setUpView.
     */
    private void setAvatar(CMTContact_S contact, final ImageView imageView) {
        String url = contact.getAvatarUri().toString();
        // An empty URI skips loading, so the view keeps whatever image it already has.
        if (url != null && url.length() > 0) {
            imageLoader.displayImage(url, imageView, options, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                        FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                        Bitmap loadedImage) {
                    if (loadedImage != null) {
                        RoundedBitmapDisplayer.RoundedDrawable drawable =
                                new RoundedBitmapDisplayer.RoundedDrawable(loadedImage, 45, 0);
                        imageView.setImageDrawable(drawable);

                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker or crop, are ignored, and earlier
     * choices stay.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_RINGTONE) {
                // 铃声
                Uri mUri =
                        (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI leaves the earlier mRingtoneUri in place.
                if (mUri != null) {
                    mRingtoneUri = mUri.toString();
                }

                if (TextUtils.isEmpty(mRingtoneUri)) {
                    mTvRingtone.setText(R.string.default_string);
                } else {
                    // The label shows the file name of the path resolved from the URI; any
                    // exception during resolution falls back to the default label.
                    try {
                        mTvRingtone.setText(new File(CommonUtils.getPathByUri(CTX, mRingtoneUri))
                                .getName());
                    } catch (Exception e) {
                        mTvRingtone.setText(R.string.default_string);
                    }
                }
            } else if (requestCode == REQUEST_CODE_BEFORE_CROP) {
                // isLocal means the sheet returned a content URI in the intent data; otherwise the
                // image is expected at tmp.jpg in the external cache directory.
                Uri uri = null;
                boolean isLocal = data.getBooleanExtra("isLocal", false);
                if (isLocal) {
                    uri = data.getData();
                } else {
                    uri = Uri.fromFile(new File(getExternalCacheDir(), "tmp.jpg"));
                }

                Intent intent =
                        new Intent(ContactDetailActivity.this, CropImage.class);
                intent.putExtra("uri", uri);
                startActivityForResult(intent, REQUEST_CODE_CROP);
            } else if (requestCode == REQUEST_CODE_CROP) {
                // CropImage leaves its result in MyApp.myHeadBm rather than in the intent; it is
                // shown at once and kept as PNG bytes for the next save. PNG is lossless, so the
                // quality value 100 has no effect.
                Bitmap headBitmap = ((MyApp) getApplication()).myHeadBm;
                mIvAvatar.setImageBitmap(headBitmap);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                headBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                mHeadBitmapBytes = baos.toByteArray();
                // Logs the array's identity string, not its contents.
                SMTLog.d(TAG, mHeadBitmapBytes.toString());
                try {
                    baos.close();
                } catch (IOException e) {

                }
            }
        }


    }

    /**
     * 选择铃声
     */
    private void doPickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // 设置显示"系统默认"选项
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // 只显示来电铃声
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // 是否显示静音选项
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

        Uri ringtoneUri;
        if (mRingtoneUri != null) {
            ringtoneUri = Uri.parse(mRingtoneUri);
        } else {
            // 提取默认的 Ringtone URI
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);

        startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
    }

    /**
     * In edit mode this mirrors the left button: it re-requests the contact and returns every
     * control to read-only instead of leaving.
     */
    @Override
    public void onBackPressed() {

        if (isEdited) {
            doRequest();
            isEdited = !isEdited;
            mEditBtn.setText(R.string.edit);
            mEtFirstName.setEnabled(false);
            mEtLastName.setEnabled(false);
            mEtEmail.setEnabled(false);
            mEtCompany.setEnabled(false);
            mEtAddress.setEnabled(false);
            mEtFirstName.setBackgroundDrawable(null);
            mEtLastName.setBackgroundDrawable(null);
            mBirthdayLayout.setEnabled(false);
            mRingtoneLayout.setEnabled(false);
            mRlAddPhone.setVisibility(View.GONE);
            mIvAvatar.setClickable(false);

            if (mEmail == null ||
                    TextUtils.isEmpty(mEmail.emailAdress)) {
                mEtEmail.setText("");
            }

            if (mCompany == null ||
                    TextUtils.isEmpty(mCompany.companyName)) {
                mEtCompany.setText("");
            }

            if (mAddress == null ||
                    TextUtils.isEmpty(mAddress.formattedAddress)) {
                mEtAddress.setText("");
            }

            if (mBirthday == null ||
                    TextUtils.isEmpty(mBirthday.date)) {
                mTvBirthday.setText("");
            }

            // doRequest's answers have not arrived yet, so this still counts the edited rows; if
            // the user removed every phone row, the contact is deleted on the server.
            if (mParentPhoneView.getChildCount() == 0) {
                CMTContactService.getInstance().doRequestDelContact(String.valueOf(sUser.ID));
            }
        } else {
            super.onBackPressed();
        }
    }
}
