/*
 * Base for the app's fragments. It keeps the inflater and container for the subclass's
 * setViewLayout, and once the activity exists it runs a fixed setup sequence: the loading-state
 * views, then the subclass's own view lookups, then its setup. Loading is tracked with three
 * panels: a spinner, the main content and a failure panel with a retry button. BaseHandler
 * switches between these panels when a result message arrives and hands the data or an error text
 * to a DataCallback. It also supplies a filterable search bar, a timed popup notice, a JSON string
 * helper and analytics session hooks on resume and pause.
 */
package com.norleto.start.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
  protected ViewGroup container;
  protected LayoutInflater inflater;
  protected boolean isNeedInitLoad = true;
  protected boolean isUpdate = false;
  protected boolean isloading;
  public MyApp mApplication;
  protected EditText queryEditText;
  protected Filter mFilter;
  private PopupWindow popupWindow;
  protected Bundle savedInstanceState;
  private CountDownTimer timer;
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater,
      ViewGroup paramViewGroup, Bundle paramBundle) {
    // Stored before setViewLayout runs, since subclasses inflate their layout using these two
    // fields.
    this.container = paramViewGroup;
    this.inflater = paramLayoutInflater;
    return this.setViewLayout();
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.savedInstanceState = savedInstanceState;
    mApplication = (MyApp) getActivity().getApplication();
    // Runs here rather than in onCreateView because getView() only returns the view once
    // onCreateView has returned, and every lookup below reads from it.
    this.initView();
  }

  private void initView() {
    // Order matters: the loading panels are found first, then the subclass finds its own views,
    // and setUpView may use anything found by both steps.
    this.findLoadView();
    this.findViewById();
    this.setUpView();
  }

  protected View getSearchView(){
    View view = View.inflate(getActivity(), R.layout.search_bar_with_padding, null);
    return view;
  }


  /**
   * Wires the search bar in view to filter. Every text change passes the whole text to the current
   * mFilter, shows the clear button only while there is text and keeps the cursor at the end. The
   * clear button empties the text, which runs the watcher again with an empty string and hides the
   * button.
   */
  protected View initSearchView(View view, Filter filter) {
    mFilter = filter;
    this.queryEditText = (EditText) view.findViewById(R.id.query);
    queryEditText.requestFocus();
    ImageButton clearSearch = (ImageButton) view.findViewById(R.id.search_clear);
    queryEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field, not the parameter, so a later call that replaces mFilter redirects this
        // watcher's filtering too.
        mFilter.filter(s);
        if (s.length() > 0) {
          clearSearch.setVisibility(View.VISIBLE);
        } else {
          clearSearch.setVisibility(View.INVISIBLE);
        }
        Selection.setSelection(queryEditText.getText(), queryEditText.getText().length());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        queryEditText.requestFocus();
      }
    });
    clearSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        queryEditText.getText().clear();

      }
    });

    return view;
  }

  protected abstract void findViewById();

  protected void findLoadView() {
    // A layout lacking one of these ids yields null. The first null that is used throws, at the
    // latest in the setOnClickListener call, and the catch swallows it. Fields assigned before
    // that point keep their values; later ones stay null.
    try {
      this.init_loading_layout = (LinearLayout) this.getView().findViewById(
          R.id.init_loading);
      this.main_layout = (LinearLayout) this.getView().findViewById(
          R.id.main_layout);
      this.fail_loaded_layout = (LinearLayout) this.getView()
          .findViewById(R.id.fail_loaded);
      this.failRefreshBtn = (Button) this.getView().findViewById(
          R.id.btn_fail_refresh);
      this.failTextView = (TextView) this.getView().findViewById(
          R.id.tv_fail_text);
      this.failRefreshBtn.setOnClickListener(new flushListener());
    } catch (Exception bug) {

    }
  }

  protected abstract void setUpView();


  @Override
  public void onClick(View paramView) {
    this.onClickEvent(paramView);
  }

  protected abstract void onClickEvent(View paramView);

  protected abstract View setViewLayout();

  protected LinearLayout init_loading_layout; // 加载中
  protected Button failRefreshBtn;// 点击刷新按钮
  protected TextView failTextView;// 加载失败提示
  protected LinearLayout fail_loaded_layout; // 加载失败,点击重新加载
  protected LinearLayout main_layout;// 正常数据显示

  /**
   * 获取服务器数据
   */
  protected abstract void loadAndShowData();

  /**
   * 显示布局
   *
   * @param paramView
   */
  protected void showLayout(View paramView) {
    paramView.setVisibility(View.VISIBLE);
  }

  /**
   * 隐藏布局
   *
   * @param paramView
   */
  protected void hideLayout(View paramView) {
    paramView.setVisibility(View.GONE);
  }

  /**
   * 从Json对象中根据名称获取字符串内容
   *
   * @param json
   * @param methodname
   * @return
   */
  public String getJSONString(JSONObject json, String methodname) {
    String str = "";
    // Returns an empty string when the key is missing or its value can't be read as a string, so
    // callers never get null from this method.
    if (json.has(methodname)) {
      try {
        str = json.getString(methodname);
      } catch (JSONException e) {
      }
    }
    return str;
  }


  /**
   * Receives the outcome of a load. A what of 1 means success, with the data in obj; any other
   * code is a failure whose text comes from getToastStr. Before the first success a failure shows
   * the failure panel; after it, failures go to the callback so the content already on screen
   * stays.
   */
  class BaseHandler extends Handler {
    private Context context;
    private DataCallback callBack;

    public BaseHandler(Context context, DataCallback callBack) {
      this.context = context;
      this.callBack = callBack;

    }

    @Override
    public void handleMessage(Message msg) {
      isloading = false;
      // Only the first load uses the full-screen spinner; once a success clears isNeedInitLoad,
      // later loads leave the panels alone.
      if (isNeedInitLoad) {
        hideLayout(init_loading_layout);
      }
      if (msg.what == 1) {
        showLayout(main_layout);
        isNeedInitLoad = false;
        callBack.processData(msg.obj, null);
      } else {// 获取数据失败
        if (isNeedInitLoad) {
          showLayout(fail_loaded_layout);
          // For example, a what of 2 sets the no-network text; an unmapped code gives null, so the
          // text view shows nothing.
          failTextView.setText(getToastStr(msg.what));
        }
        else {
          callBack.processData(null,getToastStr(msg.what));
        }
      }
    }
  }

  public interface getServerDataListener {
    public Object getData();

  }

  public interface DataCallback<T> {
    public void processData(T paramObject, String errorMsg);
  }

  /*
   * 失败，点击重新刷新按钮
   */
  private class flushListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      loadAndShowData();
    }

  }

  /**
   * 显示提示
   *
   * @param view,toastStr
   * */
  protected void showFailToast(String toastStr, View view, int attach) {

    View toastView = ((LayoutInflater) getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_toast, null);
    if (null == popupWindow) {
      popupWindow = new PopupWindow(toastView,
          ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      // 实例化一个ColorDrawable颜色为透明
      ColorDrawable cd = new ColorDrawable(0x000000);
      // 设置弹出窗体的背景
      popupWindow.setBackgroundDrawable(cd);

      timer = new CountDownTimer(2000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
          // Skipped while the fragment is being removed, so the popup is not touched during
          // teardown.
          if (!isRemoving()) {
            if (popupWindow.isShowing()) {
              popupWindow.dismiss();
            }
          }
        }
      };
    }
    if (null != toastStr) {
      TextView tv = (TextView) popupWindow.getContentView().findViewById(R.id.tv_mytoast);
      tv.setText(toastStr);
    }
    Rect rect = CommonUtils.getAnchorRect(view);
    // Calling onFinish directly dismisses any popup still showing from an earlier call. start then
    // restarts the two-second countdown, so each notice gets its full display time.
    timer.onFinish();
    timer.start();
    if (attach == 1) {
      popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
          rect.top);
    }

    else {
      popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
          rect.bottom);
    }

  }

  /**
   * Maps a handler failure code to a message: 0 gives the generic failure text, 2 the no-network
   * text, and any other code returns null.
   */
  protected String getToastStr(int what){
    String str=null;
    switch (what) {
      case 0:
        str= getString(R.string.fail_toast);
        break;
      case 2:
        str= getString(R.string.no_network_toast);
        break;
    }
    return str;
  }

  @Override
  public void onResume() {
    super.onResume();
    //友盟统计时长
    MobclickAgent.onResume(getActivity());
  }
  @Override
  public void onPause() {
    super.onPause();
    //友盟统计时长
    MobclickAgent.onPause(getActivity());
  }
}
