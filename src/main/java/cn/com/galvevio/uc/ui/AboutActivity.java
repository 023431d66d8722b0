package cn.com.galvevio.uc.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;

/**
 * 
 * @public
 * Package:cn.com.galvevio.uc.ui
 * 
 * Description:版权、版本信息说明	
 */
public class AboutActivity extends UcActivity {
	private TextView tv_Title=null;
	private TextView tv_Name=null;
	private TextView tv_Content1=null;
	private TextView tv_Constraints=null;
	private ImageView iv_Back=null;
	
	private String versionName;
	private String versionCode;
	private String shortVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {//创建Activity
		super.onCreate(savedInstanceState);
		initView();	
		initInfo();
		initListener();
	}
	
	private void initView()
	{
		setContentView(R.layout.about);
		LinearLayout layout=(LinearLayout)findViewById(R.id.LinearLayout_Title);
		// The title layout is inflated without a parent and appended to the placeholder container,
		// so textView_Title only exists after this call.
		layout.addView(LayoutInflater.from(this).inflate(R.layout.title_without_icon, null));
		tv_Title=(TextView)findViewById(R.id.textView_Title);

		tv_Name=(TextView)findViewById(R.id.textView_About_Name);
		tv_Content1=(TextView)findViewById(R.id.textView_About_Content1);
		tv_Constraints=(TextView)findViewById(R.id.textView_About_Constraints);
		iv_Back=(ImageView)findViewById(R.id.imageView_About_Back);	
	}
	
	private void initListener()
	{
		iv_Back.setOnClickListener(new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			AboutActivity.this.finish();
		}
		
	});
}
	private void initInfo()
	{	    
		tv_Title.setText(R.string.about);	
		versionCode=getCurVersionCode();
		versionName=getCurVersionName();
		// The version name is null when the package lookup fails, and concatenation then shows the
		// text "null".
		String name=getString(R.string.about_Name)+versionName+"(Android)";
		tv_Name.setText(name);
		String content1="\n"+getString(R.string.copyright_zh)+"\n"+getString(R.string.copyright_en)+"\n\n"+getString(R.string.about_run_download)+"\n";
		tv_Content1.setText(content1);
		tv_Constraints.append("\n");
		// LinkMovementMethod makes links inside the constraints text respond to taps.
		tv_Constraints.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@SuppressWarnings("unused")
	private String getShortVersionName(String versionName){
		String shortVersion="1.0.0";
		if(versionName!=null){
		try{
		  shortVersion=versionName.substring(0, 5);
		}
		catch(Exception e){}
		
		}
		return shortVersion;
	}

	private String getCurVersionName()//获取当前版本名称
	{
		String curVersion=null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			curVersion=pi.versionName;
	} 
		catch(PackageManager.NameNotFoundException e) {}
		return curVersion;
	}
	/**
	 * Left-pads the version code to four digits, e.g. 7 becomes "0007" and 42 becomes "0042"; four
	 * or more digits stay as they are, and a failed lookup returns null.
	 */
	private String getCurVersionCode()//获取当前版本代码，补零至四位
	{
		String curCode = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			curCode=Integer.toString(pi.versionCode);
			if(curCode.length()==1)
				curCode="000"+curCode;
			else if(curCode.length()==2)
					   curCode="00"+curCode;
			else if(curCode.length()==3)
				       curCode="0"+curCode;
	} 
		catch(PackageManager.NameNotFoundException e) {}
		return curCode;
		}
	}
