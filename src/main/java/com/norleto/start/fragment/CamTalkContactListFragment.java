/*
 * Shows the contact list grouped for a letter sidebar, with a search bar whose hint shows the
 * contact count and whose text filters the adapter. While resumed it observes notification ids 11,
 * 6, 29 and 41. It requests contacts on resume, rebuilds the list when id 11 delivers a Document
 * of contacts, and requests again on 6 or 41. Tapping a row opens the group rooms or a contact's
 * detail depending on the contact's user type, and the title icons open the group list or an
 * add-contact screen.
 */
package com.norleto.start.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.Document;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.R;
import com.norleto.start.activity.ContactDetailActivity;
import com.norleto.start.activity.GroupRoomsActivity;
import com.norleto.start.adapter.GeneralAdapter;
import com.norleto.start.dao.ContactChangeListener;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.widget.Sidebar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CamTalkContactListFragment extends BaseFragment implements ContactChangeListener,
    NotificationCenter.NotificationCenterDelegate{
  protected static final String TAG = "CamTalkContactListFragment";
  private boolean DEBUG = true;

  /**
   * Holds the most recent instance that ran setUpView, until its view is destroyed.
   */
  public static ContactChangeListener changeListener;
  protected static final int REQUEST_CODE_SELECT_USER_FROM_PHONE = 0;
  private static final String INDEX = "index";
  private ListView contactListView;
  private ImageView newContactView;
  private ImageView groupsView;
  private LinearLayout linearLayoutParent;
  private Sidebar sidebar;
  private View searchView;
  private int mCount;

  private List<CMTContact> contactList;
  private GeneralAdapter generalAdapter;
  private HashMap<String, List<CMTContact>> adapterDatas;

  /**
   * Builds the fragment with index saved in its arguments under the INDEX key.
   */
  public static CamTalkContactListFragment newInstance(int index) {
    CamTalkContactListFragment fragemnt = new CamTalkContactListFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(INDEX, index);
    fragemnt.setArguments(bundle);
    return fragemnt;
  }

  @Override
  protected View setViewLayout() {
    return inflater.inflate(R.layout.fragment_address_list, container, false);
  }

  @Override
  protected void findViewById() {

    contactListView = (ListView) getView().findViewById(R.id.list);
    linearLayoutParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
    sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
    sidebar.setListView(contactListView);

    newContactView = (ImageView) getView().findViewById(R.id.iv_new_contact);
    groupsView = (ImageView) getView().findViewById(R.id.iv_groups);

    // Only inflated here; it is attached to the layout in setUpView and wired to a filter later,
    // when contacts arrive.
    searchView = getSearchView();
  }

  @Override
  protected void setUpView() {

    // Inserted as the second child of the parent layout. addView gives it default LinearLayout
    // params, which lets the cast below succeed; both dimensions are then set to wrap content.
    linearLayoutParent.addView(searchView, 1);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchView.getLayoutParams();
    lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    searchView.setLayoutParams(lp);

    changeListener = this;
    newContactView.setOnClickListener(this);
    groupsView.setOnClickListener(this);

    contactChanged();
    contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> a, View view, int pos, long arg3) {
        CMTContact item = (CMTContact) generalAdapter.getItem(pos);
        // Type 3 rows open the group rooms and type 1 rows open the detail screen with the
        // contact's ID as sys_id; other types do nothing.
        if (item.getUserType() == 3) {
          startActivity(new Intent(getActivity(), GroupRoomsActivity.class));
        } else if (item.getUserType() == 1) {
          Intent intent = new Intent(getActivity(),
              ContactDetailActivity.class);
          intent.putExtra("sys_id", item.ID);
          startActivity(intent);
        }
      }
    });
    contactListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // Returning false lets the list keep handling the touch for scrolling and taps after the
        // keyboard is hidden.
        AndroidUtilities.hideKeyboard(searchView);
        return false;
      }
    });

    sidebar.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        AndroidUtilities.hideKeyboard(searchView);
        return false;
      }
    });
    // An empty list and map give the ListView an adapter before the first contact notification
    // arrives.
    contactList = new ArrayList<CMTContact>();

    generalAdapter = new GeneralAdapter(getActivity());
    adapterDatas = new HashMap<String, List<CMTContact>>();

    AndroidUtilities.populateHashMapData(adapterDatas, contactList);
    generalAdapter.setData(adapterDatas);
    contactListView.setAdapter(generalAdapter);
  }


  @Override
  protected void loadAndShowData() {

  }

  @Override
  public void contactChanged() {
  }

  @Override
  protected void onClickEvent(View paramView) {
    // the title bar's icons: the group list, and a new contact
    if (paramView.getId() == R.id.iv_groups) {
      startActivity(new Intent(getActivity(), GroupRoomsActivity.class));
    } else if (paramView.getId() == R.id.iv_new_contact) {
      startActivity(AndroidUtilities.getAddToContactIntent(""));
    }
  }

  @Override
  public void onResume() {
    if (DEBUG) {
      Log.v(TAG, "CamTalkContactListFragment onResume");
    }

    // Registered here and removed in onPause with the same four ids, so notifications reach the
    // fragment only while it is resumed. The request below answers through id 11.
    NotificationCenter.getInstance()
        .addObserver(this, 11);
    NotificationCenter.getInstance()
        .addObserver(this, 6);
    NotificationCenter.getInstance()
        .addObserver(this, 29);
    NotificationCenter.getInstance().
        addObserver(this, 41);

    CMTContactService.getInstance().doRequestCamTalkContacts();

    super.onResume();
  }

  @Override
  public void onPause() {
    if (DEBUG) {
      Log.v(TAG, "CamTalkContactListFragment onPause");
    }

      NotificationCenter.getInstance()
          .removeObserver(this, 11);
    NotificationCenter.getInstance()
        .removeObserver(this, 6);
    NotificationCenter.getInstance()
        .removeObserver(this, 29);
    NotificationCenter.getInstance()
        .removeObserver(this, 41);
    AndroidUtilities.closeSelectPhoneDialog();
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Cleared only if it still points here, so a newer instance that has already taken the slot
    // stays registered.
    if (changeListener == this) {
      changeListener = null;
    }
    super.onDestroyView();
  }

  @Override
  public void didReceivedNotification(int id, Object... args) {
    if (id == 11) {
      // contactList is only a staging buffer: it is emptied, filled from the Document, counted and
      // grouped into adapterDatas, then emptied again. A null list returns after the first clear
      // and leaves the adapter as it was.
      if (args == null || args.length == 0) {
        return;
      }
      contactList.clear();
      Document doc = (Document) args[0];
      List<CMTContact> list = (List<CMTContact>) doc.getDataList();
      if (list == null) {
        return;
      }
      contactList.addAll(list);
      if (DEBUG)
        Log.v(TAG, "contactList size" + contactList.size());
      mCount = contactList.size();
      AndroidUtilities.populateHashMapData(adapterDatas, contactList);
      contactList.clear();
      generalAdapter.setData(adapterDatas);
      generalAdapter.notifyDataSetChanged();
      // The search bar is wired to the adapter's current filter here, after the data is in place.
      // With 25 contacts the hint reads the search text, then 25, then the unit text. A query
      // already typed is applied again so the visible rows match the new data.
      initSearchView(searchView, generalAdapter.getContactFilter());
      queryEditText.setHint(getString(R.string.search) + " " + mCount + " " + getString(R.string.unit));
      String queryWord = queryEditText.getText().toString();
      if (!TextUtils.isEmpty(queryWord)) {
        mFilter.filter(queryWord);
      }
    } else if (id == 6) {
      // Ids 6 and 41 only trigger a fresh request; the reply comes back through id 11.
      CMTContactService.getInstance().doRequestCamTalkContacts();
    } else if (id == 29) {
      Document doc = (Document) args[0];

    }
    else if (id == 41) {
      CMTContactService.getInstance().doRequestCamTalkContacts();
    }

  }
}
