/*
 * Hosts the chat-history and recent-calls child fragments in one container and shows one at a
 * time, starting with chat history. Each child gets the onClickButton callback and reports which
 * of the two it is; the callback then hides that one and shows the other. Both children are saved
 * into the state bundle and fetched back after recreation instead of being built again.
 */
package com.norleto.start.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norleto.start.R;

public class CallRecordFragment extends Fragment {
  public final static String TAG = CallRecordFragment.class.getSimpleName();

  private ChatHistoryFragment chathistory = null;
  private RecentCallsFragment recentcall = null;
  /**
   * Values passed to onPressed; the callback ignores any other value.
   */
  public final static int RECENT_FRAGMENT = 1;
  public final static int CHATHSITORY_FRAGMENT = 2;
  interface onClickButton {
    void onPressed(int type);
  }
  private onClickButton clickButton = new onClickButton() {
    @Override
    public void onPressed(int type) {
      // The type names the fragment the press came from, not the target: a press in chat history
      // switches to recent calls, and the reverse.
      if (type == CHATHSITORY_FRAGMENT) {
        FragmentTransaction transaction = getChildFragmentManager()
            .beginTransaction();
        transaction.hide(chathistory);
        transaction.show(recentcall);
        transaction.commit();
      } else if (type == RECENT_FRAGMENT) {
        FragmentTransaction transaction = getChildFragmentManager()
            .beginTransaction();
        transaction.hide(recentcall);
        transaction.show(chathistory);
        transaction.commit();
      }
    }
  };
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_call_record, container, false);
  }
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate restores the child manager first. After recreation the children are then
    // taken back from the saved bundle, so the manager's existing instances are reused and no
    // duplicates are made.
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null
        && getChildFragmentManager().getFragments() != null) {
      chathistory = (ChatHistoryFragment) getChildFragmentManager()
          .getFragment(savedInstanceState, "chathistory");
      recentcall = (RecentCallsFragment) getChildFragmentManager()
          .getFragment(savedInstanceState, "recentcall");
    } else {
      chathistory = new ChatHistoryFragment(clickButton);
      recentcall = new RecentCallsFragment(clickButton);
    }
  }

  public void onPause() {
    super.onPause();
  }

  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FragmentTransaction transaction = getChildFragmentManager()
        .beginTransaction();

      // A child is added only when its tag is not already in the manager, so restored children are
      // not attached a second time. Either way, chat history is made the visible one.
      if (getChildFragmentManager().findFragmentByTag("chathistory") == null) {
        transaction.add(R.id.id_content, chathistory, "chathistory");
      }
      if (getChildFragmentManager().findFragmentByTag("recentcall") == null) {
        transaction.add(R.id.id_content, recentcall, "recentcall");
      }
    transaction.hide(recentcall);
    transaction.show(chathistory);
    transaction.commit();
  }

  public onClickButton getClickListener() {
    return clickButton;
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Stored under the same keys that onCreate reads, so the restored references point at the
    // manager's live instances.
    if (recentcall != null) {
      getChildFragmentManager().putFragment(outState, "recentcall",
          recentcall);
    }
    if (chathistory != null) {
      getChildFragmentManager().putFragment(outState, "chathistory",
          chathistory);
    }
    super.onSaveInstanceState(outState);
  }
}
