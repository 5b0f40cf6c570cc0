/*
 * Lists a contact's main phone entries, with each list item showing a numbered title above one or
 * more clickable phone rows. An item of type ORTHER instead lists its normals under the title
 * "System Phone". On the dial screen, where dotype is 1, a main number also lists the sub numbers
 * ContactManager returns for it. Clicking a phone row either places a call through the SIP service
 * or opens the chat screen with rawId, depending on dotype.
 */
package com.norleto.start.adapter;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.user.CMTContact;
import com.easemob.user.ContactManager;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.SMTLog;

import java.util.List;

public class PhoneSelectAdapter extends BaseAdapter {

    /**
     * A null list is reported as empty by getCount.
     */
    private List<CMTContact.Phone> mainPhones; //主号码
	private Context context;
	/**
	 * A value of 1 selects calling, and any other value opens chat.
	 */
	private int dotype;
	private int rawId;
	/**
	 * Read from a string resource and used as the prefix of each item's title.
	 */
	private String version_name = "";



	public PhoneSelectAdapter(List<CMTContact.Phone> phones, Context context,int dotype,int scaid) {
		this.mainPhones = phones;
		this.context = context;
		this.dotype = dotype;
		this.rawId = scaid;
		version_name = context.getString(R.string.title_name);
	}

	@Override
	public int getCount() {

		return mainPhones == null ? 0 : mainPhones.size();
	}

	@Override
	public Object getItem(int position) {

		return mainPhones.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CMTContact.Phone phone = mainPhones.get(position);

		// Always inflates a fresh item and ignores convertView, because phone rows are appended
		// with addView and a reused layout would still hold the previous rows.
		convertView = View.inflate(context, R.layout.select_phone_parent_item, null);
		LinearLayout con = (LinearLayout) convertView.findViewById(R.id.ll_phoneList_parent);
		TextView title = (TextView) convertView.findViewById(R.id.tv_title);

		// ORTHER items return early, so they get no numbered title and no sub numbers. When
		// normals is empty, the title keeps the layout's default text.
		if(phone.type == CMTContact.Phone.PHONE_TYPE.ORTHER){ // 系统默认数据
            List<CMTContact.Phone> normalPhone = phone.normals;
            for(CMTContact.Phone p : normalPhone){
                View prentView = AndroidUtilities.getPhoneView(p,context);
                prentView.setTag(p);
                con.addView(prentView);
                prentView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CMTContact.Phone p = (CMTContact.Phone) v.getTag();
                        // A failed remote call is only logged, so the click has no visible effect.
                        if (dotype == 1) {
                            try {
                                ((MyApp) context.getApplicationContext()).getSipService().makeCall(p.phoneNumber);
                            } catch (RemoteException e) {
                                SMTLog.e("makeCall", "fail:" + e.getMessage());
                            }
                        }else{
                            AndroidUtilities.toChatMessageUI(p,context,rawId);
                        }
                    }
                });
            }
            if(normalPhone.size()>0){
                title.setText("System Phone");
            }
            return convertView;
        }

        View prentView = AndroidUtilities.getPhoneView(phone,context);
        prentView.setTag(phone);
        con.addView(prentView);
        prentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CMTContact.Phone p = (CMTContact.Phone) v.getTag();
                if (dotype == 1) {
                    try {
                        ((MyApp) context.getApplicationContext()).getSipService().makeCall(p.phoneNumber);
                    } catch (RemoteException e) {
                        SMTLog.e("makeCall", "fail:" + e.getMessage());
                    }
                }else{
                    AndroidUtilities.toChatMessageUI(p,context,rawId);
                }
            }
        });

		if (dotype == 1) { // 代表拨号页面
			// The returned string is split on "-" and the first piece is skipped. For example,
			// "x-111-222" gives sub rows 111 and 222.
			String sublist = ContactManager.getInstance().getSubListByMainPhone(phone.phoneNumber);
			String[] childArray = sublist.split("-");
			for(int i=1;i<childArray.length;i++){
                CMTContact.Phone child = new CMTContact.Phone();
                child.type = CMTContact.Phone.PHONE_TYPE.SUB;
                child.phoneNumber = childArray[i];
                View childView = AndroidUtilities.getPhoneView(child,context);
                childView.setTag(child);
                childView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CMTContact.Phone p = (CMTContact.Phone) v.getTag();
                        if (dotype == 1) {
                            try {
                                ((MyApp) context.getApplicationContext()).getSipService().makeCall(p.phoneNumber);
                            } catch (RemoteException e) {
                                SMTLog.e("makeCall", "fail:" + e.getMessage());
                            }
                        }else{
                            AndroidUtilities.toChatMessageUI(p,context,rawId);
                        }
                    }
                });
                con.addView(childView);
			}
		}
		// Numbering follows the list position, and ORTHER entries count too. For example, position
		// 2 is titled with version_name followed by " 3".
		title.setText(version_name+" "+(position + 1));
		return convertView;
	}

}
