/*
 * Edits one contact field on a single form and hands the edited text back to the caller through
 * setResult. findViewById reads the launching intent's "type", "requesttype", "title", "content"
 * and "inputtype" extras to fill the title and the main field. The note-name request also shows
 * middle and last name fields. onClickEvent first hides the keyboard. The left button then just
 * finishes, and the right button checks the text according to type or requestType and returns it
 * as a "content" extra. setUpView attaches listeners to the buttons found in findViewById, so
 * those lookups must already have run.
 */
package com.norleto.start.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.ToastUtil;

public class ModifyContactItemActivity extends BaseActivity{
	
	private EditText editText;
	private EditText editTextl;
	private EditText editTextm;
	private Button leftButton;
	private Button rightButton;
	private TextView messageTitle;
	private TextView lastname;
	private TextView firstname;
	private TextView middlename;
	ProgressDialog mProgressDialog;
	private Runnable runnable;
	
	/**
	 * Chooses the check made on save: 7 needs a mobile number, 9 an email, and 10 takes any text.
	 * It stays -1 when the intent omits it.
	 */
	private int type = -1;
	/**
	 * Compared with the REQUEST_TYPE_* constants below. It is -1 when absent, and the save then
	 * falls through to the plain trimmed-text branch unless type matched first.
	 */
	private int requestType=-1;
	public final static int REQUEST_TYPE_NICK_NAME = 1;//昵称的修改
	public final static int REQUEST_TYPE_NOTE_NAME = 2;//备注名的修改
	public final static int REQUEST_TYPE_EMAIL = 3;
	public final static int REQUEST_TYPE_LOCAL_NICK_NAME = 4;

	@Override
	protected void findViewById() {
		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		editText = (EditText) findViewById(R.id.edit_text);
		editTextl = (EditText) findViewById(R.id.edit_textl);
		editTextm=(EditText) findViewById(R.id.edit_textm);
		// Keeps the soft keyboard hidden when the screen opens. The focus listener below switches
		// it to always visible once the main field gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		lastname=(TextView)findViewById(R.id.lastname);
		firstname=(TextView)findViewById(R.id.firstname);
		middlename=(TextView)findViewById(R.id.middlename);
		messageTitle = (TextView) findViewById(R.id.message_title);
		rightButton.setText(R.string.save);
		
		Intent intent = getIntent();
		type = intent.getIntExtra("type", -1);
		requestType = intent.getIntExtra("requesttype", -1);
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		// Plain text input is the default when the caller gives no input type.
		int inputtype = intent.getIntExtra("inputtype",InputType.TYPE_CLASS_TEXT);
		messageTitle.setText(title);
		editText.setText(content);
		editText.setInputType(inputtype);
		
		
		if(requestType == REQUEST_TYPE_NICK_NAME)
		{
			editText.addTextChangedListener( new TextWatcher() {			
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
				}			
				@Override
				public void afterTextChanged(Editable s) {					
				}
			});
		}
		else if(requestType == REQUEST_TYPE_NOTE_NAME)
		{
			// Only the note-name request shows the middle and last name fields. Their text is
			// joined with the main field on save.
			firstname.setVisibility(View.VISIBLE);
			lastname.setVisibility(View.VISIBLE);
			editTextl.setVisibility(View.VISIBLE);
			middlename.setVisibility(View.VISIBLE);
			editTextm.setVisibility(View.VISIBLE);
			editText.addTextChangedListener( new TextWatcher() {			
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
				}			
				@Override
				public void afterTextChanged(Editable s) {					
				}
			});
		}
		else if(requestType == REQUEST_TYPE_EMAIL)
      	  if(!TextUtils.isEmpty(editText.getText().toString()) && !CommonUtils.isEmail(editText.getText().toString()))
		  {
			  showBaseToast(R.string.email_format_error);
			  return ;
		  }
		Editable etext = editText.getText();
		// Puts the cursor after the prefilled text so that typing appends to it.
		editText.setSelection(etext.length());
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				}
			}
		});
		
	}
	/**
	 * Returns true only when the device locale's country is CN or TW. Saving a note name uses this
	 * to choose the order of the name parts.
	 */
	public boolean getLangEnvi(){
		if(this.getResources().getConfiguration().locale.getCountry().equals("CN")||this.getResources().getConfiguration().locale.getCountry().equals("TW"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	@Override
	protected void loadAndShowData() {
	
	}
	@Override
	protected int getContentViewID() {
		return R.layout.modify_contact_item;
	}
	@Override
	protected void setUpView() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	protected void onClickEvent(View v) {
			// Hides the keyboard before any button action, using the decor view's window token.
			// This is skipped if the decor view does not exist yet.
			View localView = getWindow().peekDecorView();
        	if (localView != null) {
            InputMethodManager localInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        localInputMethodManager.hideSoftInputFromWindow(localView.getWindowToken(), 0);
        }
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		case R.id.right_button:
			// type is checked before requestType, so a type of 7, 9 or 10 wins whatever the
			// request type is.
			if(type == 7)
			{
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				String temptel = editText.getText().toString();
				// Empty input, or input not in mobile-number format, shows a toast and returns
				// with the activity still open.
				if (TextUtils.isEmpty(temptel)) {
					ToastUtil.showShort(CTX, R.string.telephone_number_cannot_be_empty);
					return;
				} else {
					if(!CommonUtils.isMobileNO(temptel)){
						ToastUtil.showShort(CTX, getString(R.string.tel_num_not_in_the_correct_format));
						return;
					}
				}
				// The result carries a userjson extra holding an empty JSON array alongside the
				// number.
				String userjson = "[]";
				Intent i = new Intent().putExtra("userjson", userjson)
						.putExtra("content", temptel);
				setResult(RESULT_OK, i);
				finish();
			}else if(type == 9){
				String email = editText.getText().toString();
				// An empty email is accepted; only non-empty text is format-checked.
				if(!TextUtils.isEmpty(email) && !CommonUtils.isEmail(email))
					{
					showBaseToast(R.string.email_format_error);
					return ;
				}
				setResult(RESULT_OK, new Intent().putExtra("content", editText.getText().toString()));
				finish();
			}else if(type == 10){
				setResult(RESULT_OK, new Intent().putExtra("content", editText.getText().toString()));
				finish();
			}else if(requestType ==REQUEST_TYPE_NOTE_NAME)
			{
				String tempnickname = "";
				//中文环境，随自己姓氏名字调换	
				if(getLangEnvi()){
					if(!editText.getText().toString().trim().equals(""))
					tempnickname=editText.getText().toString()+" ";
					if(!editTextm.getText().toString().trim().equals(""))
				    tempnickname=tempnickname+editTextm.getText().toString()+" ";
					if(!editTextl.getText().toString().trim().equals(""))
					tempnickname=tempnickname+editTextl.getText().toString();
				}else{//英文，姓氏名字顺序不变。中间名可为空
					if(!editTextm.getText().toString().trim().equals(""))
						tempnickname=editTextm.getText().toString()+" ";
					if(!editTextl.getText().toString().trim().equals(""))
						tempnickname=tempnickname+editTextl.getText().toString()+" ";
					if(!editText.getText().toString().trim().equals(""))
						tempnickname=tempnickname+editText.getText().toString();
				}
				setResult(RESULT_OK, new Intent().putExtra("content",tempnickname.trim()));
				finish();
				
			}else{
				// Every other case returns the main field trimmed, with no validation.
				setResult(RESULT_OK, new Intent().putExtra("content", editText.getText().toString().trim()));
                finish();
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
