/*
 * Shows a single system message screen, filled from the Intent that launched it. onCreate builds
 * the views first and then fills them, because initInfo writes into text views that initView looks
 * up. The "info" extra becomes the body text. The "id" extra names an entry that UcPacketManager
 * is told to remove, so opening the screen clears that entry.
 */
package cn.com.galvevio.uc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcPacketManager;

public class SystemMsgActivity extends UcActivity
{
    private TextView tv_Title;
    private String packetID = null;
    private TextView tv_info = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        initInfo();
    }

    private void initView()
    {
        setContentView(R.layout.system_message);
        LinearLayout LinearLayoutTitle = (LinearLayout) findViewById(R.id.LinearLayout_Title);
        // The title bar is inflated with no parent and appended to the title container, which is
        // why textView_Title can only be found after this line.
        LinearLayoutTitle.addView(LayoutInflater.from(this).inflate(R.layout.title_without_icon, null));
        tv_Title = (TextView) findViewById(R.id.textView_Title);
        tv_info = (TextView) findViewById(R.id.textView_SysMsg_Info);
    }
    
    private void initInfo()
    {
        tv_Title.setText(R.string.system_message);
        Intent intent = getIntent();
        String info = intent.getStringExtra("info");
        tv_info.setText(info);
        // The id is kept in a field as well as passed on, so it stays available after initInfo
        // returns.
        packetID = intent.getStringExtra("id");
        UcPacketManager.getInstance().removePresence(packetID);
    }
}
