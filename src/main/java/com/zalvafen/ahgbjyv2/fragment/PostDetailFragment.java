/*
 * Shows the replies of one forum topic as a numbered list and lets the user add a reply.
 * onCreateView reads the topic id from the arguments, wires the list to PostDetailAdapter, shows a
 * loading dialog and calls loadPosts. loadPosts fetches up to 10 replies and replaces the shared
 * topics array, which the adapter reads by position. The send button posts the typed reply and, on
 * success, calls loadPosts again so the list is rebuilt from the server. Every request is added to
 * one CompositeSubscription, which onDestroy unsubscribes.
 */
package com.zalvafen.ahgbjyv2.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.BBCodeParse;
import com.zalvafen.ahgbjyv2.utils.DeviceUtils;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.sufficientlysecure.htmltextview.HtmlTextView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PostDetailFragment extends BaseFragment {
    /**
     * Full date and time; onBindViewHolder formats with it only so it can read the year back out
     * of the text before the first "-".
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat df2=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    private static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Short form without the year, used for replies from the current calendar year.
     */
    private static SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Parses reply timestamps that carry seconds and milliseconds after a 'T' separator;
     * timestamps without a '.' never reach this parser.
     */
    private static SimpleDateFormat timezone=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    QMUITopBar mTopBar;
    RecyclerView mRecyclerView;
    EditText contentmsg;
    Button sendmsg;
    private String postid=null;
    private String fid=null;
    private PostDetailAdapter adapter=null;
    private int page=1;
    /**
     * Built once per fragment instance and reused if the view is created again.
     */
    QMUITipDialog loading=null;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Reply objects of the loaded page, in list order. The adapter indexes straight into this
     * array, so it is only changed in the main-thread callback, followed by notifyDataSetChanged.
     */
    private JSONArray topics=new JSONArray();
    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_post_detail, null);
        this.mTopBar = (QMUITopBar)root.findViewById(R.id.topbar);
        contentmsg=(EditText)root.findViewById(R.id.contentmsg);
        sendmsg=(Button)root.findViewById(R.id.sendmsg);
        // The arguments must be set, as newInstance does, and must carry the topic id under "id";
        // there is no null check here.
        Bundle bundle=getArguments();
        postid=bundle.getString("id");
        fid=bundle.getString("fid");
        mRecyclerView=(RecyclerView) root.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        adapter=new PostDetailAdapter();
        mRecyclerView.setAdapter(adapter);
        if(loading==null)
        {
            loading=new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在加载,请稍后...")
                    .create();
        }
        // Dismissed when the reply of loadPosts arrives or the request fails.
        loading.show();
        loadPosts();
        initTopBar();
        sendmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg=contentmsg.getText().toString();
               // Empty input only shows a toast; nothing is sent.
               if(msg==null||"".equals(msg))
               {
                   ToastUtils.showToast("请输入评论内容");
                   return;
               }
               // Hides the keyboard before the request goes out.
               DeviceUtils.closeInput(getContext(),contentmsg);
                Map<String,String> params=new HashMap<>();
                JSONObject object=new JSONObject();
                object.put("postid",postid);
                object.put("content",msg);
                // The reply is credited to the account name when one is set, otherwise to the real
                // name.
                if(AppClient.USERACCOUNT==null)
                    object.put("userName",AppClient.RealName);
                else
                    object.put("userName",AppClient.USERACCOUNT);
                object.put("appcustomeruuid",AppClient.APPUUID);
                // The JSON fields are packed into a JWT keyed by the user id, with 10*60*1000 =
                // 600000 as the third argument. The token is sent as the single requestvalue form
                // field, the same way loadPosts builds its request.
                params.put("requestvalue",JWTUtil.createJWT(AppClient.UID,object.toJSONString(),10*60*1000,null));
                // The call runs on an io thread and the callback on the main thread, so the
                // callback can touch the views; no loading dialog is shown for a reply.
                mCompositeSubscription.add(AppClient.getApiService().replyPost(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubscriberCallBack<JSONObject>() {
                            @Override
                            protected void onSuccess(JSONObject object) {
                                // Clears the input, then loadPosts fetches the current page again
                                // and replaces the whole list, so the new reply shows up if it
                                // falls within that page.
                                contentmsg.setText("");
                                loadPosts();
                            }
                        }));
            }
        });
        return root;
    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }
    /**
     * Requests replies for postid, with the page number from the page field (starting at 1) and a
     * count of 10. On success the dialog is dismissed, topics is cleared and refilled from the
     * reply's "table" array, and the adapter redraws. On error or failure only the dialog is
     * dismissed and the current list stays.
     */
    private void loadPosts()
    {
        Map<String,String> params=new HashMap<>();
        JSONObject object=new JSONObject();
        object.put("page",page);
        object.put("count",10);
        object.put("topicID",postid);
        object.put("appcustomeruuid",AppClient.APPUUID);
        params.put("requestvalue",JWTUtil.createJWT(AppClient.UID,object.toJSONString(),10*60*1000,null));
        mCompositeSubscription.add(AppClient.getApiService().replyPostList(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberCallBack<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        loading.dismiss();
                        // Clearing before addAll keeps a reload from appending copies of replies
                        // that are already shown.
                        if(topics.size()>0)
                            topics.clear();
                        topics.addAll(jsonObject.getJSONArray("table"));
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    protected void onError() {
                        super.onError();
                        loading.dismiss();
                    }

                    @Override
                    protected void onFailure(ResultResponse response) {
                        super.onFailure(response);
                        loading.dismiss();
                    }
                }));
    }
    /**
     * Callers pass a bundle with "id" (the topic) and "fid"; onCreateView reads both.
     */
    public static QMUIFragment newInstance(Bundle bundle) {
        PostDetailFragment fragment=new PostDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Binds each entry of topics to one row. It keeps no data of its own, so changing topics
     * without notifying it leaves the list out of step.
     */
    public class PostDetailAdapter extends RecyclerView.Adapter<PostDetailAdapter.ListItemViewHolder>
    {
        @Override
        public PostDetailAdapter.ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.postdetail_item_view,parent,false);
            PostDetailAdapter.ListItemViewHolder vholder=new PostDetailAdapter.ListItemViewHolder(itemView);
            vholder.selfview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            return vholder;
        }
        @Override
        public void onBindViewHolder(PostDetailAdapter.ListItemViewHolder holder, int position) {
            JSONObject object=topics.getJSONObject(position);
            holder.poster.setText(object.getString("Poster"));
            // Floor labels count from 1: position 0 shows "1楼" and position 4 shows "5楼".
            holder.idx.setText((position+1)+"楼");
            // The first row shows the dfgf view and every later row shows xfgf; INVISIBLE keeps
            // the space of the hidden one.
            if(position==0)
            {
                holder.dfgf.setVisibility(View.VISIBLE);
                holder.xfgf.setVisibility(View.INVISIBLE);
            }else
            {
                holder.dfgf.setVisibility(View.INVISIBLE);
                holder.xfgf.setVisibility(View.VISIBLE);
            }
            try {
                String p=object.getString("PostDatetime");
                // A timestamp without a '.' is shown as received, with 'T' turned into a space, so
                // "yyyy-MM-ddTHH:mm" becomes "yyyy-MM-dd HH:mm". One with a '.' is parsed and
                // shown without the year when that year is the current one, and with the year
                // otherwise.
                if(p.indexOf(".")==-1)
                {
                    holder.posttime.setText("发表于:"+p.replace("T"," "));
                }else
                {
                    Date d=timezone.parse(p);
                    int year= Calendar.getInstance().get(Calendar.YEAR);
                    String s=sdf.format(d);
                    // Splitting the sdf text "yyyy-MM-dd HH:mm" on "-" leaves the year in element
                    // 0. If that element does not parse as a number, isNowYear stays false and the
                    // form with the year is used.
                    String[] tpcreate=s.split("-");
                    boolean isNowYear=false;
                    try {
                        if(tpcreate!=null&&tpcreate.length>0)
                        {
                            isNowYear= Integer.parseInt(tpcreate[0])==year;
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if (isNowYear) {
                        holder.posttime.setText("发表于:"+sdf1.format(d));
                    } else {
                        holder.posttime.setText("发表于:"+sdf3.format(d));
                    }
                }

            }catch (ParseException e)
            {
                // An unparseable timestamp is only logged; posttime is not set for this row.
                e.printStackTrace();
            }

            String postmsg=object.getString("PostMessage");
            // A message with an attachment image tag renders only the BBCode before the first
            // "[attachimg"; the tag and everything after it are not shown.
            if(postmsg.indexOf("[/attachimg]")!=-1)
            {
                int itop=postmsg.indexOf("[attachimg");
                String mog=postmsg.substring(itop,postmsg.length());
                String imgname=mog.replace("[/attachimg]","");
                int ps=imgname.indexOf("]");
                String url=imgname.substring(ps+1);
                String msg=BBCodeParse.bbcode2Html(postmsg.substring(0,itop));
                holder.postmsg.setHtml(msg);

            }else
            {
                // Without attachments the BBCode is converted to HTML and then #999999 becomes
                // #D4D6D8. Quote markers and <strong> tags are dropped, and any [b]/[/b] still in
                // the text become a font tag in #D4D6D8.
                String msg=BBCodeParse.bbcode2Html(postmsg).replace("#999999","#D4D6D8")
                                                            .replace("[quote]","")
                                                            .replace("[/quote]","")
                                                            .replace("<strong>","")
                                                            .replace("</strong","")
                        .replace("[b]","<font color=\"#D4D6D8\">")
                        .replace("[/b]","</font>");
                holder.postmsg.setHtml(msg);
            }


        }
        @Override
        public long getItemId(int position) {
            // The row's position serves as its id.
            return position;
        }
        @Override
        public int getItemViewType(int position) {
            // Each position reports its own view type, so RecyclerView never reuses a holder from
            // one position for another, and every row gets its holder from onCreateViewHolder.
            return position;
        }
        @Override
        public int getItemCount() {
            return topics.size();
        }
        /**
         * Caches the row's child views once, so onBindViewHolder does not look them up on every
         * bind.
         */
        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            String id;
            View selfview;
            TextView poster;
            TextView posttime;
            HtmlTextView postmsg;
            View dfgf;
            View xfgf;
            TextView idx;
            public ListItemViewHolder(View itemView) {
                super(itemView);
                selfview=itemView;
                poster=(TextView)itemView.findViewById(R.id.poster);
                posttime=(TextView)itemView.findViewById(R.id.posttime);
                postmsg=(HtmlTextView)itemView.findViewById(R.id.postmsg);
                dfgf=itemView.findViewById(R.id.dfgf);
                xfgf=itemView.findViewById(R.id.xfgf);
                idx=(TextView)itemView.findViewById(R.id.idx);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so their callbacks do not update the views of a destroyed
        // fragment.
        mCompositeSubscription.unsubscribe();
    }
    @Override
    protected boolean handlerBackPress() {
        return false;
    }
}
