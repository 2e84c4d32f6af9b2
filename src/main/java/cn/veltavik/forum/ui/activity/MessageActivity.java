/*
 * Hosts the message tab: a message list and a contact-select fragment share R.id.content, with
 * only one shown at a time. It registers itself on the application so other code can call refresh
 * or the show methods. Each resume refreshes the list when a user is logged in, or opens
 * LoginActivity for a result. A result other than 200 switches the parent's tab host to tab 0.
 * Back returns from contact selection to the list and otherwise goes to the parent activity, which
 * also plays the transition animations.
 */
package cn.veltavik.forum.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.ui.fragment.ContactSelectFragment;
import cn.veltavik.forum.ui.fragment.MessageListFragment;
import cn.veltavik.forum.utils.SSSCApplication;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.List;
import java.util.Map;

public class MessageActivity extends FragmentActivity {

	
	private MessageListFragment listFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private RelativeLayout content;
	private ContactSelectFragment contactSelectFragment;
	private SSSCApplication application;
	
	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabmessage);
		application = (SSSCApplication) getApplication();
		application.messageActivity = this;
		fragmentManager = getSupportFragmentManager();
		listFragment = new MessageListFragment();
		contactSelectFragment = new ContactSelectFragment();
		transaction = fragmentManager.beginTransaction();
		// Fragments the manager restored after recreation are removed so only the new pair exists.
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f != null)
					transaction.remove(f);
			}
		}
		transaction.add(R.id.content, listFragment);
		transaction.add(R.id.content, contactSelectFragment);
		// Selection starts hidden, leaving the list visible.
		transaction.hide(contactSelectFragment);
		transaction.commit();
		// the restored copies go before their views are made
		fragmentManager.executePendingTransactions();
	}
	
	/**
	 * 展示消息列表
	 */
	public void showList(){
		// Slides the list back in from the left and hides the selection.
		transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.in_from_left, R.anim.out_from_right);
		transaction.hide(contactSelectFragment).show(listFragment);
		transaction.commit();
	}
	
	/**
	 * 选择联系人
	 */
	public void showSelect(List<Map<String, Object>> lists){
		// The list is assigned and onSelfResume runs before commit, so the fragment sees the new
		// data when it appears.
		contactSelectFragment.messages = lists;
		transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_from_left);
		transaction.hide(listFragment).show(contactSelectFragment);
		contactSelectFragment.onSelfResume();
		transaction.commit();
	}
	
	/**
	 * 启动聊天Activity
	 */
	public void startChatActivity(String url,String username,String sid,String uid){
		Intent intent = new Intent(this,ChatActivity.class);
		intent.putExtra("url",url);
		intent.putExtra("username", username);
		intent.putExtra("sid", sid);
		intent.putExtra("uid", uid);
		// Extra "from" is 1 here; the list is restored first so returning from chat lands on it.
		intent.putExtra("from", 1);
		showList();
		startActivity(intent);
		getParent().overridePendingTransition(R.anim.in_from_right,
				R.anim.out_from_left);
	}
	
	@Override
	public void onBackPressed() {
		if(contactSelectFragment.isVisible()){
			showList();
			return;
		}
		getParent().onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "message");
		// A uid of 0 means no logged-in user.
		if(application.user.uid!=0){
			listFragment.Refresh();
		}else{
			Intent i = new Intent(this,LoginActivity.class);
			// Request code 2; onActivityResult looks only at the result code.
			startActivityForResult(i, 2);
			getParent().overridePendingTransition(R.anim.in_from_bottom,
					R.anim.out_from_top);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LoginActivity sets 200 only on success; any other result, such as backing out, moves the
		// tab host to tab 0.
		if(resultCode==200){
			listFragment.Refresh();
		}else{
			((Main2)getParent()).mTabHost.setCurrentTab(0);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("messageOndestory");
	}
	
	public void refresh(){
		listFragment.Refresh();
	}
}
