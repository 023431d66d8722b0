/*
 * Searches for other users by id or nickname through an HTTP search service and shows the matches
 * in a list, from which a row can be added as a friend or opened in a details screen. onCreate
 * builds the view and handler, then starts a SeekAsyncTask, which reads the search type from the
 * launching intent, resolves the search host, builds a request URL, fetches and parses the JSON
 * reply into a SeekResult. If the server returns no friends but asks for validation, the task also
 * downloads a check-code image, and the handler shows it in a dialog. Sending the typed code
 * restarts the search with a checkcode parameter.
 */
package cn.com.galvevio.uc.ui.friend;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ext.Nas;
import cn.com.galvevio.uc.ext.TgtUpdate;
import cn.com.galvevio.uc.ui.UcListActivity;
import cn.com.galvevio.uc.ui.adapter.SeekAdapter;
import cn.com.galvevio.uc.util.HttpResponseInfo;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeekResultActivity extends UcListActivity {
    /**
     * Holds the single current search task; the two startSeek overloads inspect and replace it so
     * that runs are not stacked.
     */
    private SeekAsyncTask seekAsyncTask = null;

    /**
     * Backs the list rows, so the positions passed to onListItemClick index into this list and
     * must stay in step with the adapter set from it.
     */
    private List<SeekInfo> list = new ArrayList<SeekInfo>();
    private SeekAdapter mSeekAdapter = null;

    private Dialog dialog_Select = null;
    private TextView tv_ViewInfo = null;
    private TextView tv_Add = null;
    private View.OnClickListener clickListener_dialog_Select = null;

    private Handler handler = null;
    /**
     * Used as the Message.what code both when posting the check-code image and when matching it in
     * handleMessage, so the two sides always agree.
     */
    private int nextNeedValidate = 1;

    private Dialog dialog_Validate = null;
    private View.OnClickListener clickListener_dialog_Validate = null;

    private String[] groupsToAdd = new String[5];

    /**
     * 操作系统生命周期回调函数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initView();
        this.initHandler();
        this.startSeek();
    }

    private void initView() {
        this.setContentView(R.layout.uc_list);

        LinearLayout layout = (LinearLayout) this
                .findViewById(R.id.LinearLayout_Title);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layout.addView(layoutInflater.inflate(R.layout.title_without_icon,
                null));
        TextView textView_Title = (TextView) this
                .findViewById(R.id.textView_Title);
        textView_Title.setText(R.string.seek_result);

        LinearLayout layoutHeader = (LinearLayout) this
                .findViewById(R.id.LinearLayout_UcList_Header);
        layoutHeader.setVisibility(LinearLayout.VISIBLE);

        // Replaces the five-slot default with a single-element array holding the "other contacts"
        // group name, which every add-friend request uses.
        groupsToAdd = new String[] { getString(R.string.group_other_contacts) };
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                // Only messages carrying this code are handled, and their obj is expected to be
                // the check-code Bitmap, which may be null if the image download failed.
                if (what == nextNeedValidate) {
                    Bitmap bm = (Bitmap) msg.obj;
                    showValidateDialog(bm);
                }
            }
        };
    }

    private void setAdapter(List<SeekInfo> list) {
        // The field is replaced even when the new list is empty, but an adapter is installed only
        // for a non-empty list, so an empty result leaves the previous rows on screen and only
        // shows a toast.
        this.list = list;

        if (list != null && list.size() > 0) {
            mSeekAdapter = new SeekAdapter(this, list);
            this.setListAdapter(mSeekAdapter);
        } else {
            UiUtils.ucToast(this, R.string.seeked_friend_not_exists);
        }
    }

    /**
     * 添加好友
     */
    private void doAddFriend(int p) {
        // p is the clicked row position and indexes the list last passed to setAdapter.
        String uid_Add = list.get(p).getUid();
        UcClient.getInstance().addFriend(this, uid_Add, null, groupsToAdd);
    }

    /**
     * 查看详细信息
     */
    private void showDetailedInfo(int p) {
        SeekInfo si = list.get(p);
        Intent intent = new Intent();
        // Marks the details screen as opened from a search result, and the bare JID is derived
        // from the uid rather than taken from the server reply.
        intent.putExtra("isSeekUser", false);
        intent.putExtra("uid", si.getUid());
        intent.putExtra("user", UcUtils.getFriendBareJidByUCID(si.getUid()));
        intent.putExtra("nick", si.getNick());
        intent.putExtra("gender", si.getGender());
        intent.putExtra("age", si.getAge());
        intent.putExtra("province", si.getProvince());
        intent.putExtra("city", si.getCity());
        intent.setClass(this, FriendDetailsActivity.class);
        this.startActivity(intent);
    }

    /**
     * 展现对话框，提供添加好友、查看详细信息操作
     */
    @Override
    protected void onListItemClick(ListView l, View v, final int p, long id) {
        // The dialog and its two text views are built once and reused on later clicks.
        if (dialog_Select == null) {
            dialog_Select = new Dialog(this, R.style.Theme_CustomDialog);
            dialog_Select.setContentView(R.layout.custom_dialog_add_friend);
            dialog_Select.setCancelable(true);

            Button bt_Cancel = (Button) dialog_Select
                    .findViewById(R.id.bt_AddFriendDialog_cancel);
            bt_Cancel.setOnClickListener(UiUtils.getCancelListener(dialog_Select));

            tv_ViewInfo = (TextView) dialog_Select
                    .findViewById(R.id.textView_AddFriendDialog_View_Info);
            tv_Add = (TextView) dialog_Select
                    .findViewById(R.id.textView_AddFriendDialog_Add);
        }

        // A new listener is created on every click because it captures the clicked position p, so
        // reusing the previous listener would act on the wrong row.
        clickListener_dialog_Select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.textView_AddFriendDialog_Add) {
                    dialog_Select.dismiss();
                    doAddFriend(p);
                } else if (id == R.id.textView_AddFriendDialog_View_Info) {
                    dialog_Select.dismiss();
                    showDetailedInfo(p);
                }
            }
        };

        tv_ViewInfo.setOnClickListener(clickListener_dialog_Select);
        tv_Add.setOnClickListener(clickListener_dialog_Select);

        dialog_Select.show();
    }

    private void showValidateDialog(Bitmap validateBitmap) {
        // As with the select dialog, construction happens only once, and the code field and its
        // listener are bound to that first instance.
        if (dialog_Validate == null) {
            dialog_Validate = new Dialog(this, R.style.Theme_CustomDialog);
            dialog_Validate.setContentView(R.layout.custom_dialog_validate);
            dialog_Validate.setCancelable(true);

            TextView tv_Title = (TextView) dialog_Validate
                    .findViewById(R.id.textView_ValidateDialog_Notice);
            tv_Title.setText(R.string.seek_notice);

            Button bt_Cancel = (Button) dialog_Validate
                    .findViewById(R.id.bt_ValidateDialog_cancel);
            Button bt_Ok = (Button) dialog_Validate
                    .findViewById(R.id.bt_ValidateDialog_ok);
            bt_Ok.setText(R.string.bt_Send);

            final EditText et = (EditText) dialog_Validate
                    .findViewById(R.id.editText_ValidateDialog_ValidateCode);

            // Both buttons dismiss the dialog, but only OK starts a new search; cancel leaves the
            // screen without results.
            clickListener_dialog_Validate = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_Validate.dismiss();
                    int id = v.getId();
                    if (id == R.id.bt_ValidateDialog_ok) {
                        // Whatever was typed is sent, including an empty string, which still adds
                        // an empty checkcode parameter because it is not null.
                        String validateCode = et.getText().toString();
                        startSeek(validateCode);
                    }
                }
            };

            bt_Cancel.setOnClickListener(clickListener_dialog_Validate);
            bt_Ok.setOnClickListener(clickListener_dialog_Validate);
        }

        ImageView iv = (ImageView) dialog_Validate
                .findViewById(R.id.imageView_ValidateDialog_ValidateCode);
        // The image is set on every call, so each new validation round shows the freshly
        // downloaded picture even though the dialog is reused.
        iv.setImageBitmap(validateBitmap);

        dialog_Validate.show();
    }

    private class SeekAsyncTask extends AsyncTask<String, Integer, SeekResult> {
        private String url = null;

        private String url_Validate = null;

        private HttpResponseInfo hi = null;

        private Dialog dialog = null;

        public SeekAsyncTask() {
            super();

            // The progress dialog is shown from the constructor, so the task must be created on
            // the UI thread, and it is always dismissed first in onPostExecute.
            dialog = UiUtils.getProgressDialog(SeekResultActivity.this,
                    R.string.seeking_and_waiting);
            dialog.show();
        }

        @Override
        protected void onPostExecute(SeekResult sr) {
            dialog.dismiss();

            // A null result means there was no host, an invalid URL, a non-200 status or no JSON
            // body; all of these end in the same "not found" toast.
            if (sr != null && (!this.isCancelled())) {
                // The three outcomes are: an empty list with the validation flag set goes to the
                // handler to show the check-code dialog; a non-empty list fills the list; an empty
                // list without the flag shows the toast.
                if (sr.getList().size() == 0 && sr.isNextNeedValidate()) {
                    Message msg = handler.obtainMessage(nextNeedValidate);
                    msg.obj = sr.getBitmapValidate();
                    handler.sendMessage(msg);
                } else if (sr.getList().size() > 0) {
                    setAdapter(sr.getList());
                } else {
                    UiUtils.ucToast(SeekResultActivity.this,
                            R.string.seeked_friend_not_exists);
                }
            } else {
                UiUtils.ucToast(SeekResultActivity.this,
                        R.string.seeked_friend_not_exists);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... resid) {
        }

        @Override
        protected SeekResult doInBackground(String... code) {
            SeekResult seekResult = null;

            String validateCode = null;
            // The first search is executed with a null array, so validateCode stays null and no
            // checkcode parameter is sent. A retry from the dialog passes a one-element array.
            if (code != null && code.length > 0) {
                validateCode = code[0];
            }

            // The search type and its key (uid or nick) come from the extras of the intent that
            // started this activity; the task reads them again on every run.
            int type = getIntent().getExtras().getInt("type");
            if (type == AddFriendActivity.SeekType_Uid) {
                String uid = getIntent().getExtras().getString("uid");
                if (uid != null) {
                    url = getSeekUrlByUID(uid, validateCode);
                    hi = getHttpResponseInfo(url);
                    seekResult = parseHttpResponseInfo(hi);

                    if (hi != null) {
                        UiUtils.log(SeekAsyncTask.class.getSimpleName(), "uid=" + uid + " result=" + hi.getJson());
                    }
                }
            } else if (type == AddFriendActivity.SeekType_Nick) {
                String nick = getIntent().getExtras().getString("nick");
                url = getSeekUrlByNick(nick, validateCode);
                hi = getHttpResponseInfo(url);
                seekResult = parseHttpResponseInfo(hi);

                if (hi != null) {
                    UiUtils.log(SeekAsyncTask.class.getSimpleName(), "nick=" + nick + " result=" + hi.getJson());
                }
            } else if (type == AddFriendActivity.SeekType_condition) {

            }

            // The check-code image is fetched here on the background thread, so the UI thread only
            // has to display it. Its URL is null when no host can be resolved, which leaves the
            // bitmap null.
            if (seekResult != null && seekResult.getList().size() == 0
                    && seekResult.isNextNeedValidate()) {
                url_Validate = getValidateUrl();
                Bitmap bm = getValidateBitmap(url_Validate);
                seekResult.setBitmapValidate(bm);
            }

            return seekResult;
        }
    }

    private void startSeek() {
        // Starts a search only if none exists or the previous one has finished, so a running
        // search is never duplicated.
        if (seekAsyncTask == null
                || seekAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            seekAsyncTask = new SeekAsyncTask();
            seekAsyncTask.execute((String[]) null);
        }
    }

    private void startSeek(String code) {
        String[] s = new String[] { code };

        // A retry with a code cancels any existing task first. The cancelled task then shows no
        // results, because onPostExecute checks isCancelled.
        if (seekAsyncTask != null) {
            seekAsyncTask.cancel(true);
        }
        seekAsyncTask = new SeekAsyncTask();
        seekAsyncTask.execute(s);
    }

    private Bitmap getValidateBitmap(String url) {
        // A null or malformed URL gives a null bitmap instead of an attempted download.
        if (url != null && URLUtil.isValidUrl(url)) {
            return UcUtils.getImageFromURL(url);
        } else {
            return null;
        }
    }

    private HttpResponseInfo getHttpResponseInfo(String url) {
        // Returns null for a null or malformed URL, which happens when getSeekHost found no host.
        // The null then carries through to a null SeekResult.
        if (url != null && URLUtil.isValidUrl(url)) {
            return UcUtils.httpGetWithoutTGT(url);
        } else {
            return null;
        }
    }

    private SeekResult parseHttpResponseInfo(HttpResponseInfo hi) {
        SeekResult seekResult = null;
        if (hi != null) {
            String json = null;

            // Only a 200 reply is parsed; any other status leaves json null and the method returns
            // null.
            if (hi.getStatusCode() == HttpURLConnection.HTTP_OK) {
                json = hi.getJson();
            }

            if (json != null) {
                try {
                    // The result is created before parsing starts, so a JSONException partway
                    // through still returns what was read so far. For example,
                    // {"nextNeedValidate":"1"} with no "friends" key gives an empty list with the
                    // validation flag set, which leads to the check-code dialog.
                    seekResult = new SeekResult();

                    JSONObject jSONObject = new JSONObject(json);

                    seekResult.setMaxReturnSize(jSONObject
                            .optInt("maxReturnSize", 0));
                    // A missing key defaults to "0", which setNextNeedValidate turns into false.
                    seekResult.setNextNeedValidate(jSONObject.optString(
                            "nextNeedValidate", "0"));

                    // Each array element is turned into a SeekInfo in server order, which is the
                    // order the rows appear in.
                    JSONArray jSONArray = jSONObject.getJSONArray("friends");
                    for (int i = 0; i < jSONArray.length(); i++) {
                        SeekInfo si = new SeekInfo(jSONArray.getJSONObject(i));
                        seekResult.getList().add(si);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return seekResult;
    }

    private String getSeekHost() {
        String s = null;

        // The host list is refreshed before each use, and the first entry is taken as the search
        // host. A failed update or an empty list yields null, and every URL builder then returns
        // null.
        if (Nas.update(Nas.getFriends()) == UcRetCode.Success
                && Nas.getFriends() != null && Nas.getFriends().length() > 0) {
            try {
                s = Nas.getFriends().getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    private String getValidateUrl() {
        String host = getSeekHost();
        // The requester's id is appended without encoding, and the fixed rd value is sent
        // unchanged on every request.
        return host != null ? "http://" + host + "/ucsearch/validate?requid="
                + UcClient.getInstance().getLocalUcID() + "&rd=1.1234567"
                : null;
    }

    private String getSeekUrlByUID(String uid, String validateCode) {
        String host = getSeekHost();
        if (host != null) {
            try {
                // Only uid is URL-encoded as UTF-8; requid and tgt are appended as returned by
                // their singletons.
                String s = "http://" + host + "/ucsearch/findById?requid="
                        + UcClient.getInstance().getLocalUcID() + "&tgt="
                        + TgtUpdate.getInstance().getUcTGT() + "&uid="
                        + URLEncoder.encode(uid, "UTF-8");

                // The checkcode is appended only on a retry from the validation dialog.
                if (validateCode != null) {
                    s += "&checkcode=" + URLEncoder.encode(validateCode, "UTF-8");
                }

                return s;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private String getSeekUrlByNick(String nick, String validateCode) {
        String host = getSeekHost();
        if (host != null) {
            try {
                // Same layout as the id search, but sent to the nickname endpoint with the encoded
                // nick in place of uid.
                String s = "http://" + host
                        + "/ucsearch/findBynickname?requid="
                        + UcClient.getInstance().getLocalUcID() + "&tgt="
                        + TgtUpdate.getInstance().getUcTGT() + "&nick="
                        + URLEncoder.encode(nick, "UTF-8");

                if (validateCode != null) {
                    s += "&checkcode=" + URLEncoder.encode(validateCode, "UTF-8");
                }

                return s;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Carries one parsed search reply from the background thread to onPostExecute: the matches,
     * the server's validation flag and, when validation is needed, the downloaded check-code
     * image.
     */
    public class SeekResult {
        private List<SeekInfo> list = new ArrayList<SeekInfo>();

        private int maxReturnSize = 0;

        private boolean nextNeedValidate = false;

        private Bitmap bitmapValidate = null;

        public List<SeekInfo> getList() {
            return list;
        }

        public void setList(List<SeekInfo> list) {
            this.list = list;
        }

        public int getMaxReturnSize() {
            return maxReturnSize;
        }

        public void setMaxReturnSize(int maxReturnSize) {
            this.maxReturnSize = maxReturnSize;
        }

        public boolean isNextNeedValidate() {
            return nextNeedValidate;
        }

        public void setNextNeedValidate(String nextNeedValidate) {
            // Any value other than exactly "0", including null, counts as needing validation. For
            // example, "0" gives false, while "1" or "true" give true.
            if (nextNeedValidate != null && nextNeedValidate.equals("0")) {
                this.nextNeedValidate = false;
            } else {
                this.nextNeedValidate = true;
            }
        }

        public Bitmap getBitmapValidate() {
            return bitmapValidate;
        }

        public void setBitmapValidate(Bitmap bitmapValidate) {
            this.bitmapValidate = bitmapValidate;
        }
    }
}
