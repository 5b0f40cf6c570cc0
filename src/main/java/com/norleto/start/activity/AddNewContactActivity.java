/*
 * Lets the user fill in a new contact (names, phone rows, email, company, address, birthday,
 * ringtone and avatar) and submit it once through CMTContactService. setUpView puts the shared
 * contact_details layout into edit mode. It then either seeds one phone row from the phoneNumber
 * extra, optionally prefilled from a serialized map, or adds one empty row. The save button reads
 * the rows and fields, validates them, builds a CMTContact_S plus a CMTContactDetail, and sends
 * them. Avatar, ringtone and discard confirmation go through startActivityForResult, and
 * onActivityResult dispatches on the request codes. While resumed, the activity observes
 * notification 25 and finishes when it arrives.
 */
package com.norleto.start.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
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
import com.easemob.user.CMTContact.Phone;
import com.easemob.user.CMTContact.Phone.PHONE_TYPE;
import com.easemob.user.CMTContactDetail;
import com.easemob.user.CMTContactDetail.Address;
import com.easemob.user.CMTContactDetail.Company;
import com.easemob.user.CMTContactDetail.Email;
import com.easemob.user.CMTContactDetail.Event;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.domain.DetailItem;
import com.norleto.start.entity.SerializableMap;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddNewContactActivity extends BaseActivity implements
        NotificationCenter.NotificationCenterDelegate {
    private static final String TAG = AddNewContactActivity.class
            .getSimpleName();
    /**
     * Request codes tell the result flows apart in onActivityResult and must stay distinct; the
     * avatar takes two rounds, since the BEFORE_CROP result starts the CROP request.
     */
    private static final int REQUEST_CODE_PICK_RINGTONE = 0;
    private static final int REQUEST_CODE_BEFORE_CROP = 1;
    private static final int REQUEST_CODE_CROP = 2;
    private static final int REQUEST_CODE_BACK = 8;

    private EditText mEtFirstName, mEtLastName, mEtEmail, mEtCompany,
            mEtAddress;
    private TextView mTvBirthday, mTvRingtone, mTvtitle;
    private RelativeLayout mBirthdayLayout, mRingtoneLayout, mRlAddPhone;
    private LinearLayout mParentPhoneView;
    private Button mEditBtn, mBackBtn;
    private ImageView mIvAvatar, mIvAddPhone;

    /**
     * Picked birthday as epoch millis; 0 means nothing was picked, so the date dialog opens at
     * today.
     */
    private long longBirthday;
    /**
     * These detail objects stay null until the first save, which creates them from the field text;
     * only non-empty ones go into the request.
     */
    private CMTContactDetail.Event mBirthday;
    private CMTContactDetail.Company mCompany;
    private CMTContactDetail.Email mEmail;
    private CMTContactDetail.Address mAddress;

    /**
     * String form of the picked ringtone URI; null until a pick returns a URI, and passed as
     * custom_ringtone_uri on save.
     */
    private String mRingtoneUri;

    // 联系人的第一个电话
    private String phoneNumber;

    /**
     * PNG bytes of the cropped avatar, null if none was chosen; photoDataId stays -1 in this
     * class, and both go into the details on save.
     */
    private byte[] mHeadBitmapBytes;
    private long photoDataId = -1;
    /**
     * Set after a successful submit so further taps on save send nothing; reset to false in
     * setUpView.
     */
    private boolean isAdded = false;

    /**
     * Filled only on the phoneNumber path when prefilling; the keys read are lastname, middlename,
     * firstname, email, address, company and birthday.
     */
    SerializableMap sMap = null;

    @Override
    protected int getContentViewID() {
        return R.layout.contact_details;
    }

    @Override
    protected void findViewById() {
        mParentPhoneView = (LinearLayout) this.findViewById(R.id.phone_layout);
        mEtFirstName = (EditText) this.findViewById(R.id.et_first);
        mEtLastName = (EditText) this.findViewById(R.id.et_last);
        mEditBtn = (Button) this.findViewById(R.id.right_button);
        mBackBtn = (Button) this.findViewById(R.id.left_button);
        mEtEmail = (EditText) this.findViewById(R.id.et_email);
        mEtCompany = (EditText) this.findViewById(R.id.et_company);
        mEtAddress = (EditText) this.findViewById(R.id.et_address);
        mTvBirthday = (TextView) this.findViewById(R.id.tv_birthday);
        mTvRingtone = (TextView) this.findViewById(R.id.tv_ringtone);
        mRlAddPhone = (RelativeLayout) this.findViewById(R.id.rl_addPhone);
        mIvAddPhone = (ImageView) this.findViewById(R.id.iv_add_toPhonebook);
        mBirthdayLayout = (RelativeLayout) this
                .findViewById(R.id.birthday_layout);
        mRingtoneLayout = (RelativeLayout) this
                .findViewById(R.id.ringtone_layout);
        mIvAvatar = (ImageView) this.findViewById(R.id.avatar);
        mTvtitle = (TextView) this.findViewById(R.id.message_title);
        // The delete row of the shared layout is hidden, since there is no stored contact to
        // delete.
        this.findViewById(R.id.delete_contact_layout).setVisibility(
                View.GONE);
    }

    @Override
    protected void setUpView() {

        isAdded = false;
        mEtFirstName.requestFocus();
        mEditBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mIvAddPhone.setOnClickListener(this);
        mBirthdayLayout.setOnClickListener(this);
        mRingtoneLayout.setOnClickListener(this);
        mIvAvatar.setOnClickListener(this);

        // Switches the shared layout to edit mode: the add-phone row is visible, the avatar is
        // clickable, every text field is enabled and the name fields are drawn as edit boxes.
        mRlAddPhone.setVisibility(View.VISIBLE);
        mTvtitle.setText(R.string.new_create_contact);
        mIvAvatar.setClickable(true);
        mEtEmail.setEnabled(true);
        mEtCompany.setEnabled(true);
        mEtAddress.setEnabled(true);
        mEtFirstName.setEnabled(true);
        mEtFirstName.setHint(R.string.first_name);
        mEtLastName.setEnabled(true);
        mEtLastName.setHint(R.string.last_name);
        mEtFirstName.setBackgroundResource(android.R.drawable.editbox_background);
        mEtLastName.setBackgroundResource(android.R.drawable.editbox_background);
        mEditBtn.setText(R.string.save);

        // 设置intent传递值
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        // With a number passed in, one row for it replaces any existing rows; without one,
        // addPhoneView adds a single empty editable row.
        if (phoneNumber != null) {
            // 根据phoneNumber得到MianPhone成员
            int numberhash = phoneNumber.hashCode();
            List<String> mainPhones = ContactManager.getInstance()
                    .getStrangerCamTalkMainPhoneByPhoneNumber(numberhash);

            DetailItem detaiItem = new DetailItem();
            Phone phoneNumberInfo = new Phone();
            detaiItem.setPhone(phoneNumberInfo);
            phoneNumberInfo.dataid = -1;
            phoneNumberInfo.phoneNumber = phoneNumber;
            if (mainPhones != null && mainPhones.size() > 0) {
                phoneNumberInfo.type = PHONE_TYPE.MAIN;
            } else {
                phoneNumberInfo.type = PHONE_TYPE.NORMAL;
            }

            View viewPhone = AndroidUtilities.getDetailItem(detaiItem, this);
            mParentPhoneView.removeAllViews();
            mParentPhoneView.addView(viewPhone);

            // Prefill runs only when the newmap extra is present; the map itself is then read from
            // the map extra as a Parcelable.
            if (getIntent().hasExtra("newmap")) {
                sMap = (SerializableMap) getIntent().getParcelableExtra("map");
                if (sMap.getMap().containsKey("lastname")) {
                    mEtLastName.setText((CharSequence) sMap.getMap().get("lastname"));
                }
                // Middle and first names are joined with no separator into the first-name field;
                // for example, middlename Ann and firstname Lee give AnnLee, and a missing key
                // adds nothing.
                String name = "";
                if (sMap.getMap().containsKey("middlename")) {
                    name = (String) sMap.getMap().get("middlename");
                }
                if (sMap.getMap().containsKey("firstname")) {
                    name += (String) sMap.getMap().get("firstname");
                }
                mEtFirstName.setText(name);

                if (sMap.getMap().containsKey("email")) {
                    mEtEmail.setText((CharSequence) sMap.getMap().get("email"));
                }
                if (sMap.getMap().containsKey("address")) {
                    mEtAddress.setText((CharSequence) sMap.getMap().get("address"));
                }
                if (sMap.getMap().containsKey("company")) {
                    mEtCompany.setText((CharSequence) sMap.getMap().get("company"));
                }
                if (sMap.getMap().containsKey("birthday")) {
                    // Only the birthday text is set here; longBirthday stays 0, so the picker
                    // still opens at today.
                    mTvBirthday.setText((CharSequence) sMap.getMap().get("birthday"));
                }

            }

        } else {
            addPhoneView();
        }

    }

    @Override
    protected void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.avatar:
                // ActionSheet is started with return-data set; its OK result lands in the pre-crop
                // branch of onActivityResult.
                startActivityForResult(
                        new Intent(this, ActionSheet.class).putExtra(
                                "return-data", true),
                        REQUEST_CODE_BEFORE_CROP);
                break;
            case R.id.birthday_layout:
                Calendar calendar = Calendar.getInstance();
                // Opens the picker at the previously picked birthday, or at today when none was
                // picked.
                if (longBirthday != 0) {
                    calendar.setTimeInMillis(longBirthday);
                } else {
                    Date date = new Date();
                    calendar.setTimeInMillis(date.getTime());
                }
                DatePickerDialog dialog = new DatePickerDialog(this,
                        dateListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)) {
                    // Keeps the dialog title in step with the spinners; DatePicker months are
                    // zero-based, so monthOfYear 4 is shown as 5.
                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        super.onDateChanged(view, year, monthOfYear, dayOfMonth);
                        this.setTitle(new StringBuilder().append(year)
                                .append(getString(R.string.year))
                                .append(monthOfYear + 1)
                                .append(getString(R.string.month))
                                .append(dayOfMonth)
                                .append(getString(R.string.day)).toString());
                    }
                };

                dialog.show();
                break;
            case R.id.ringtone_layout:
                doPickRingtone();
                break;

            // The title-bar back button asks for confirmation through MAlertDialog; only an OK
            // result finishes, via REQUEST_CODE_BACK.
            case R.id.left_button:
                startActivityForResult(
                        new Intent(CTX, MAlertDialog.class).putExtra("msg",
                                        getString(R.string.discard_the_currenteditor))
                                .putExtra("cancel", true), REQUEST_CODE_BACK);
                break;

            case R.id.right_button:
                // Blocks a second submit of the same contact after a successful one.
                if (!isAdded) {

                    // save edit content.
                    String newFirstName = mEtFirstName.getText().toString()
                            .trim();
                    String newLastName = mEtLastName.getText().toString().trim();
                    String newEmail = mEtEmail.getText().toString().trim();
                    String newBirthday = mTvBirthday.getText().toString()
                            .trim();
                    String newAddress = mEtAddress.getText().toString().trim();
                    String newCompanyName = mEtCompany.getText().toString()
                            .trim();
                    List<Phone> newPhones = new ArrayList<Phone>();
                    // Only children tagged with a DetailItem count, and only those whose number is
                    // non-blank after trimming; rows added by addPhoneView carry that tag.
                    int count = mParentPhoneView.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View childView = mParentPhoneView.getChildAt(i);
                        if (childView.getTag() != null) {
                            DetailItem Item = (DetailItem) childView.getTag();
                            Phone phone = Item.getPhone();
                            if (phone != null
                                    && !TextUtils.isEmpty(phone.phoneNumber
                                    .trim())) {
                                newPhones.add(Item.getPhone());
                            }
                        }
                    }

                    // At least one phone and at least one of first or last name are required; on
                    // failure a toast is shown and nothing is sent or flagged.
                    if (newPhones.size() == 0) {
                        ToastUtil.showShort(this, R.string.phone_is_null);
                    } else if (TextUtils.isEmpty(newFirstName)
                            && TextUtils.isEmpty(newLastName)) {
                        ToastUtil.showShort(this,
                                R.string.first_or_last_is_null);
                    } else {
                        // Each detail object is reused if present or created with the current
                        // text, so all four are non-null below even when their text is empty.
                        if (mEmail != null) {
                            mEmail.emailAdress = newEmail;
                        } else {
                            mEmail = new CMTContactDetail.Email(0, 0, newEmail);
                        }
                        if (mCompany != null) {
                            mCompany.companyName = newCompanyName;
                        } else {
                            mCompany = new CMTContactDetail.Company(0, 0,
                                    newCompanyName);
                        }
                        if (mBirthday != null) {
                            mBirthday.date = newBirthday;
                        } else {
                            mBirthday = new CMTContactDetail.Event(0, 0,
                                    newBirthday);
                        }
                        if (mAddress != null) {
                            mAddress.formattedAddress = newAddress;
                        } else {
                            mAddress = new CMTContactDetail.Address(0, 0,
                                    newAddress);
                        }

                        CMTContact_S user = new CMTContact_S();
                        user.phones.addAll(newPhones);
                        user.firstName = newFirstName;
                        user.lastName = newLastName;
                        // Both ID and RawContactId are -1 here, matching the -1 dataid used for
                        // new phone rows.
                        user.ID = -1;
                        // 创建User信息
                        CMTContactDetail details = new CMTContactDetail();
                        details.RawContactId = String.valueOf(-1);
                        // An array is created only for a non-empty value, so blank fields leave it
                        // null; each array holds one entry keyed by that object's hashCode.
                        if (!TextUtils.isEmpty(mAddress.formattedAddress)) {
                            details.AddressArray = new SparseArray<Address>();
                            details.AddressArray.put(mAddress.hashCode(),
                                    mAddress);
                        }
                        if (!TextUtils.isEmpty(mEmail.emailAdress)) {
                            details.EmailArray = new SparseArray<Email>();
                            details.EmailArray.put(mEmail.hashCode(), mEmail);
                        }
                        if (!TextUtils.isEmpty(mCompany.companyName)) {
                            details.CompanyArray = new SparseArray<Company>();
                            details.CompanyArray.put(mCompany.hashCode(),
                                    mCompany);
                        }
                        if (!TextUtils.isEmpty(mBirthday.date)) {
                            details.EventArray = new SparseArray<Event>();
                            details.EventArray.put(mBirthday.hashCode(),
                                    mBirthday);
                        }

                        // Avatar bytes, photo id and ringtone pass through as they are, so they
                        // may be null or -1 when the user never set them.
                        details.icons = mHeadBitmapBytes;
                        details.iconId = photoDataId;
                        details.custom_ringtone_uri = mRingtoneUri;

                        CMTALLContactDetail uldetails = new CMTALLContactDetail(
                                user, details);

                        // 提交服务器
                        CMTContactService.getInstance()
                                .doRequestAddContact(uldetails);
                        // After sending, the screen stays open with the add-phone row hidden and
                        // the avatar locked; notification 25 is what closes it.
                        isAdded = true;
                        mRlAddPhone.setVisibility(View.GONE);
                        mIvAvatar.setClickable(false);
                    }

                }
                break;
            case R.id.iv_add_toPhonebook:
                addPhoneView();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one blank editable phone row with dataid -1, tags it with its DetailItem so save can
     * find it, and shows only the remove flag among its icons.
     */
    private void addPhoneView() {

        final DetailItem detailtem = new DetailItem();
        Phone p = new Phone();
        p.dataid = -1;
        p.phoneNumber = "";
        detailtem.setPhone(p);

        detailtem.setCanEdited(true);
        detailtem.setEdited(true);

        final View phoneView = AndroidUtilities.getDetailItem(detailtem, this);
        phoneView.setTag(detailtem);

        ImageView ivFlag = (ImageView) phoneView.findViewById(R.id.iv_flag);
        ImageView ivSMS = (ImageView) phoneView.findViewById(R.id.iv_message);
        ImageView ivCall = (ImageView) phoneView.findViewById(R.id.iv_phone);
        ImageView ivLock = (ImageView) phoneView.findViewById(R.id.iv_lock);
        ivFlag.setVisibility(View.VISIBLE);
        ivLock.setVisibility(View.GONE);
        ivSMS.setVisibility(View.GONE);
        ivCall.setVisibility(View.GONE);
        EditText et = (EditText) phoneView.findViewById(R.id.et_phoneNum);
        et.setEnabled(true);
        et.requestFocus();

        // The flag removes this row; removing every row makes save report a missing phone.
        ivFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentPhoneView.removeView(phoneView);
            }
        });

        mParentPhoneView.addView(phoneView);
    }

    @Override
    protected void loadAndShowData() {

    }

    @Override
    protected void onResume() {
        // Registration here is paired with removal in onPause, so notification 25 closes the
        // screen only while it is resumed.
        NotificationCenter.getInstance().addObserver(this, 25);
        doRequest();
        super.onResume();
    }

    private void doRequest() {

    }

    @Override
    protected void onPause() {
        NotificationCenter.getInstance().removeObserver(this, 25);
        super.onPause();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Any other notification id is ignored.
        if (id == 25) {
            finish();
        }
    }

    // 设置生日时不能比当前时间晚
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // A date after now is refused with a toast and leaves longBirthday and the text
            // unchanged; otherwise both are updated, with the text in the same year/month/day
            // format as the dialog title.
            if (!isDateAfter(view)) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                longBirthday = cal.getTimeInMillis();
                mTvBirthday.setText(new StringBuilder().append(year)
                        .append(getString(R.string.year))
                        .append(monthOfYear + 1).append(getString(R.string.month))
                        .append(dayOfMonth).append(getString(R.string.day)).toString());
            } else {
                ToastUtil.showShort(CTX, R.string.birthday_cannot_choose);
            }
        }
    };

    /**
     * Compares midnight of the picked day with the current moment, so today passes (its midnight
     * is not after now) and tomorrow is refused.
     */
    private boolean isDateAfter(DatePicker tempView) {
        Calendar mCalendar = Calendar.getInstance();
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.set(tempView.getYear(), tempView.getMonth(),
                tempView.getDayOfMonth(), 0, 0, 0);
        return tempCalendar.after(mCalendar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK are ignored for every request code; for example, a cancelled
        // discard dialog keeps the editor open.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_RINGTONE) {
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI keeps the earlier choice; the label shows the file name
                // resolved from the URI, or the default text if there is no URI or resolving it
                // throws.
                if (uri != null) {
                    mRingtoneUri = uri.toString();
                }
                if (TextUtils.isEmpty(mRingtoneUri)) {
                    mTvRingtone.setText(R.string.default_string);
                } else {
                    try {
                        mTvRingtone.setText(new File(CommonUtils.getPathByUri(
                                CTX, mRingtoneUri)).getName());
                    } catch (Exception e) {
                        mTvRingtone.setText(R.string.default_string);
                    }
                }
            } else if (requestCode == REQUEST_CODE_BEFORE_CROP) {
                Uri uri;
                // Without isLocal, the picture is taken from tmp.jpg in the external cache
                // directory instead of the intent data; either URI is handed to CropImage.
                if (!data.getBooleanExtra("isLocal", false)) {
                    uri = Uri.fromFile(new File(getExternalCacheDir(),
                            "tmp.jpg"));
                } else {
                    uri = data.getData();
                }
                startActivityForResult(
                        new Intent(this, CropImage.class).putExtra("uri", uri),
                        REQUEST_CODE_CROP);
            } else if (requestCode == REQUEST_CODE_CROP) {
                // The cropped bitmap comes from the application object's myHeadBm field, not the
                // result intent, and is stored as PNG bytes; PNG ignores the quality value of 100.
                Bitmap headBitmap = ((MyApp) this.getApplication()).myHeadBm;
                mIvAvatar.setImageBitmap(headBitmap);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                headBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                mHeadBitmapBytes = baos.toByteArray();
                SMTLog.d(TAG, mHeadBitmapBytes.toString());

                try {
                    baos.close();
                } catch (IOException e) {
                }

            } else if (requestCode == REQUEST_CODE_BACK) {
                this.finish();
            }
        }
    }

    /**
     * Opens the system picker with the current choice or the default ringtone preselected, a
     * default entry shown and no silent entry; the result returns under
     * REQUEST_CODE_PICK_RINGTONE.
     */
    private void doPickRingtone() {
        // 使用系统铃声选择器
        Intent ringtonePickerIntent = new Intent(
                RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtonePickerIntent.putExtra(
                RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_RINGTONE);
        ringtonePickerIntent.putExtra(
                RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        Uri uri;
        if (mRingtoneUri != null) {
            uri = Uri.parse(mRingtoneUri);
        } else {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        ringtonePickerIntent.putExtra(
                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        startActivityForResult(ringtonePickerIntent,
                REQUEST_CODE_PICK_RINGTONE);
    }

    /**
     * System back does not finish directly; it shows the same discard confirmation as the
     * title-bar back button.
     */
    @Override
    public void onBackPressed() {
        startActivityForResult(
                new Intent(CTX, MAlertDialog.class).putExtra("msg",
                                getString(R.string.discard_the_currenteditor))
                        .putExtra("cancel", true), REQUEST_CODE_BACK);

    }
}
