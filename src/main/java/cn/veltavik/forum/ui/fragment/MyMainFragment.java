package cn.veltavik.forum.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.veltavik.forum.R;
import cn.veltavik.forum.ui.activity.MyActivity;
import cn.veltavik.forum.utils.SSSCApplication;

import de.greenrobot.event.EventBus;

public class MyMainFragment extends Fragment implements View.OnClickListener
{
	private MyActivity   context;
	private View         view;
	private View         dongtai;
	private View         shoucang;
	private View         tongzhi;
	private View         zhuti;
	private View         huifu;
	private View         shei;
	private View         status_notif,notif_notif;
	private int          status_num,notification_num;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		context=(MyActivity)getActivity();
		view=inflater.inflate(R.layout.my_list, null);
		dongtai=view.findViewById(R.id.dongtai);
		shoucang=view.findViewById(R.id.tiezi);
		tongzhi=view.findViewById(R.id.tongzhi);
		zhuti = view.findViewById(R.id.zhuti);
		huifu = view.findViewById(R.id.huifu);
		shei = view.findViewById(R.id.shei);
		view.findViewById(R.id.sheihuifu).setOnClickListener(this);
		dongtai.setOnClickListener(this);
		shoucang.setOnClickListener(this);
		tongzhi.setOnClickListener(this);
		huifu.setOnClickListener(this);
		shei.setOnClickListener(this);
		zhuti.setOnClickListener(this);
		if(SSSCApplication.sApp.notify.dot!=null)
		{
			setDot(SSSCApplication.sApp.notify.dot);
		}
		EventBus.getDefault().unregister(this);
		EventBus.getDefault().register(this ,cn.veltavik.forum.PushRecv.Dot.class);
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(cn.veltavik.forum.PushRecv.Dot event)
	{
		setDot(event);
	}
	public void setDot(cn.veltavik.forum.PushRecv.Dot dot)
	{
		try
		{
			view.findViewById(R.id.dongtaidot).setVisibility(dot.feed!=0?View.VISIBLE:View.INVISIBLE);
			view.findViewById(R.id.tongzhidot).setVisibility(dot.notify!=0?View.VISIBLE:View.INVISIBLE);
			view.findViewById(R.id.sheidot).setVisibility(dot.at!=0?View.VISIBLE:View.INVISIBLE);
			view.findViewById(R.id.replydot).setVisibility(dot.reply!=0?View.VISIBLE:View.INVISIBLE);
		}
		catch(Exception e)
		{
			
		}
		
	}
	

	@Override
	public void onClick(View v)
	{
			switch(v.getId())
			{
			case R.id.dongtai: context.showDongtai();break;
			case R.id.tiezi:   context.showCollect();break;
			case R.id.tongzhi: context.showNotification();break;
			case R.id.zhuti:   context.showPost();break;
			case R.id.huifu:   context.showReply();break;
			case R.id.shei:    context.showAt();break;
			case R.id.sheihuifu: context.showSheiHuiFu(); break;
			}
	}

}
