/*
 * Runs a two-player quiz match over a websocket. Tapping the start button sends a login command.
 * The server answers with code 11 while a match is sought, and with code 22, carrying the room and
 * question list, once the players are paired. Each question appears after a two-second prepare
 * dialog, rebuilt as option buttons flanked by left and right result icons and timed by a
 * ten-second round progress bar. The player's pick, or a timeout, goes out as command 111; code 44
 * messages report each side's score and chosen option, and the next question starts once both
 * sides have reported. Fields such as currentstep, stop, lr and rr carry this state between the
 * socket listener, the timer callback and the click handlers.
 */
package com.zalvafen.ahgbjyv2.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qfxl.view.RoundProgressBar;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.websocket.WsManager;
import com.zalvafen.ahgbjyv2.network.websocket.WsStatusListener;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;
import com.zalvafen.ahgbjyv2.utils.Utils;
import com.zalvafen.ahgbjyv2.widget.VerticalProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import okio.ByteString;

public class PKAroundActivity extends QMUIActivity {
    private final static String TAG = "PKAroundActivity";
    VerticalProgressBar leftvpb, rightvpb;
    Button pkbtn;
    QMUIRadiusImageView leftimg, rightimg;
    TextView leftname, rightname, lscore, rscore, subject, qt;
    LinearLayout opsll;
    QMUITopBar mTopBar;
    RoundProgressBar timepb;
    Button testbtn;
    float factor = 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkaround);
        mTopBar = findViewById(R.id.topbar);
        QMUIStatusBarHelper.translucent(this);
        leftvpb = findViewById(R.id.leftvpb);
        rightvpb = findViewById(R.id.rightvpb);
        pkbtn = findViewById(R.id.pkbtn);
        leftimg = findViewById(R.id.leftimg);
        rightimg = findViewById(R.id.rightimg);
        leftname = findViewById(R.id.leftname);
        rightname = findViewById(R.id.rightname);
        lscore = findViewById(R.id.lscore);
        rscore = findViewById(R.id.rscore);
        subject = findViewById(R.id.subject);
        opsll = findViewById(R.id.opsll);
        timepb = findViewById(R.id.circleProgressBar);
        testbtn = findViewById(R.id.testbtn);
        qt = findViewById(R.id.qt);
        timepb.setProgressChangeListener(new RoundProgressBar.ProgressChangeListener() {
            @Override
            public void onFinish() {
                System.out.println("ookk");
            }

            @Override
            public void onProgressChanged(int progress) {
                // Progress is treated as running 0 to 100 over ten seconds, so each 10 points is
                // one second: at progress 35, 35 / 10 is 3 in integer division and the label shows
                // 7 秒.
                if (progress < 100) {
                    timepb.setCenterText((10 - (progress / 10)) + "秒");
                } else if (progress == 100) {
                    timepb.setCenterText("时间到");
                    // stop is still false only if no option was tapped for this question; the
                    // timeout then counts as a wrong answer with option 0 and the full ten
                    // seconds, and the buttons are locked so a late tap cannot send a second
                    // result.
                    if (!stop) {
                        selbtn = 0;
                        for (Button b : btns) {
                            b.setEnabled(false);
                        }
                        sendReseult(false, 10, 0);
                    }
                }
            }
        });
        pkbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Command 110 asks to join matchmaking; hiding the button keeps it from being sent
                // twice.
                requireLogin();
                pkbtn.setVisibility(View.GONE);
            }
        });
        initTopBar();
        initcomm();
        factor = getResources().getDisplayMetrics().density;
    }

    WsManager wsManager;
    private void initTopBar() {
        // This button only closes the socket; the activity itself stays open.
        mTopBar.addLeftTextButton("退出比赛", 1001).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wsManager.stopConnect();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }

    String UID = null;

    /**
     * The socket URL ends with the user id, so AppClient.UID must be set before onCreate runs; the
     * endpoint can be overridden with the pk.socket.url system property, and the 15-second ping
     * keeps the connection active.
     */
    public void initcomm() {
        UID = AppClient.UID;
        //2.1 长连接
        OkHttpClient client = new OkHttpClient().newBuilder()
                .pingInterval(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        wsManager = new WsManager.Builder(this)
                .wsUrl(System.getProperty("pk.socket.url", "ws://192.168.1.124:9007/websocket/?request=") + UID)
                .needReconnect(true)
                .client(client)
                .needReconnect(true)
                .build();
        wsManager.setWsStatusListener(wsStatusListener);
        wsManager.startConnect();
    }


     /*
    *    WsStatusListener websocket连接状态监听
    * */

    JSONArray questions;
    /**
     * Dispatches server frames by their code field and ignores frames without one; any parse error
     * or missing field is caught and shown as a generic server-error toast.
     */
    private WsStatusListener wsStatusListener = new WsStatusListener() {
        @Override
        public void onOpen(Response response) {
            ToastUtils.showToast("连接正常!");
            // loading stays null until some dialog has been created, hence the check.
            if (loading != null) {
                loading.dismiss();
            }
            Log.d(TAG, "WsManager-----" + "onOpen" + response.code());
        }

        @Override
        public void onMessage(String text) {
            Log.d(TAG, "WsManager-----onMessage:" + text);
            try {
                JSONObject jo = JSONObject.parseObject(text);
                if (jo.containsKey("code")) {
                    Integer code = jo.getInteger("code");
                    // Code 11: this player is in a room and waiting; it shows whichever sides are
                    // filled and a matching dialog that code 22 dismisses.
                    if (code == 11) {
                        updateUser(jo);
                        loading = new QMUITipDialog.Builder(PKAroundActivity.this)
                                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                                .setTipWord("正在匹配对手...")
                                .create();
                        loading.show();
                    } else if (code == 22) {
                        if (loading != null) {
                            loading.dismiss();
                        }
                        updateUser(jo);
                        room = jo.getJSONObject("room");
                        waitStart();
                        questions = jo.getJSONArray("questions");
                        currentstep = 0;
                    } else if (code == 44) {
                        if (jo.getString("pos").equals("l")) {
                            leftvpb.setProgress(jo.getInteger("ls"));
                            lscore.setText(jo.getString("ls"));
                            for (ImageView button : ivs) {
                                // Stripping l turns the tag l2 into 2 so it can match lsa, while
                                // right tags such as r2 stay unchanged and never match, so only
                                // left icons get marked.
                                String pos = (button.getTag() + "").replace("l", "");
                                if (pos.equals(jo.getString("lsa"))) {
                                    if (jo.getString("la").equals("0")) {
                                        button.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.right));
                                    } else {
                                        button.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.wrong));
                                    }
                                }
                            }
                            // lr and rr record which sides have answered; the next question starts
                            // only when both are set, and both are then cleared.
                            lr = true;
                        } else {
                            rightvpb.setProgress(jo.getInteger("rs"));
                            rscore.setText(jo.getString("rs"));
                            for (ImageView button : ivs) {
                                String pos = (button.getTag() + "").replace("r", "");
                                if (pos.equals(jo.getString("rsa"))){
                                    if (jo.getString("ra").equals("0")) {
                                        button.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.right));
                                    } else {
                                        button.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.wrong));
                                    }
                                }
                            }
                            rr = true;
                        }
                        if (rr && lr) {
                            nextQuestion();
                            rr = false;
                            lr = false;
                        }
                    }
                }

            } catch (Exception e) {
                ToastUtils.showToast("服务器发生错误，请稍后重试");
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(ByteString bytes) {
            Log.d(TAG, "WsManager-----onMessage");

        }

        @Override
        public void onReconnect() {
            Log.d(TAG, "WsManager-----onReconnect");
        }

        @Override
        public void onClosing(int code, String reason) {
            Log.d(TAG, "WsManager-----onClosing");
            ToastUtils.showToast("服务通讯中断");
        }

        @Override
        public void onClosed(int code, String reason) {
            Log.d(TAG, "WsManager-----onClosed");
            ToastUtils.showToast("服务通讯中断");
        }

        @Override
        public void onFailure(Throwable t, Response response) {
            Log.d(TAG, "WsManager-----onFailure");
        }
    };

    /**
     * Advances while another question remains: with 5 questions, steps 0 to 3 move on and step 4
     * calls sendComplete instead.
     */
    private void nextQuestion() {
        if (currentstep < questions.size() - 1) {
            currentstep++;
            waitStart();
        } else {
            sendComplete();
        }

    }

    private void sendComplete() {
        System.out.println("OOK");
    }

    /**
     * currentstep indexes questions; currentanswer is the correct option index of that question.
     */
    int currentstep, currentanswer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wsManager.stopConnect();
    }

    /**
     * Draws the question at currentstep: sets its number, text and correct option index, then
     * rebuilds the option rows from scratch, clearing btns and ivs so that taps and code 44 marks
     * refer only to this question's views.
     */
    private void pk() {
        stop = false;
        qt.setText("第" + (currentstep + 1) + "题");
        String sb = questions.getJSONObject(currentstep).getString("subject");
        currentanswer = questions.getJSONObject(currentstep).getInteger("answer");
        subject.setText(sb);
        JSONArray op = questions.getJSONObject(currentstep).getJSONArray("ops");
        opsll.removeAllViews();
        ivs.clear();
        btns.clear();
        // Each row is a left icon tagged l+i, a button tagged with the integer i and a right icon
        // tagged r+i; the button tag is the option index sent to the server.
        for (int i = 0; i < op.size(); i++) {
            LinearLayout ll = new LinearLayout(PKAroundActivity.this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            Button button = new Button(PKAroundActivity.this);
            button.setText(op.getString(i));
            button.setTag(i);
            button.setTextSize(14);
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.s_radius_button_bg));
            button.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dp2px(this, 120), ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(0, Utils.dp2px(this, 16), 0, 0);
            button.setLayoutParams(params);
            btns.add(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tells the timer callback that an answer was already sent, so reaching 100
                    // does not send a second result.
                    stop = true;
                    timepb.pause();
                    long ut = System.currentTimeMillis();
                    // Elapsed seconds since the question was drawn, truncated by the long division
                    // before rounding: 3700 ms gives 3.
                    int usetime = Math.round((ut - stm) / 1000);
                    for (Button b : btns) {
                        b.setEnabled(false);
                    }
                    selbtn = (int) view.getTag();
                    boolean result = selbtn == currentanswer ? true : false;
                    sendReseult(result, usetime, selbtn);
                }
            });
            ImageView vi = new ImageView(PKAroundActivity.this);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMargins(0, Utils.dp2px(this, 16), 0, 0);
            vi.setLayoutParams(params1);
            vi.setTag("l" + i);
            ll.addView(vi);
            ivs.add(vi);
            ll.addView(button);
            ImageView iv = new ImageView(PKAroundActivity.this);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0, Utils.dp2px(this, 16), 0, 0);
            iv.setLayoutParams(params1);
            iv.setTag("r" + i);
            ll.addView(iv);
            ivs.add(iv);
            opsll.addView(ll);
        }
        opsll.requestLayout();
        // The start time is taken after the rows are built, just before the countdown begins, so
        // usetime covers only the answering time.
        stm = System.currentTimeMillis();
        timepb.setVisibility(View.VISIBLE);
        startDown();
    }

    long stm;

    private void startDown() {
        // resume comes before start because the click handler pauses the bar after each answer.
        timepb.resume();
        timepb.start();
    }

    QMUITipDialog loading = null;

    /**
     * Shows a prepare dialog and sleeps two seconds on a background thread, then dismisses it and
     * draws the question on the UI thread, where views may be touched. The runnable reads the
     * loading field when it runs, so it closes the most recently created dialog.
     */
    private void waitStart() {
        loading = new QMUITipDialog.Builder(PKAroundActivity.this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("请准备...")
                .create();
        loading.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PKAroundActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loading.dismiss();
                        pk();
                    }
                });
            }
        }).start();
    }

    private void requireLogin() {
        JSONObject jo = new JSONObject();
        jo.put("cmd", 110);
        jo.put("uid", UID);
        wsManager.sendMessage(jo.toJSONString());
    }

    /**
     * Command 111 reports one answer: result is the string 0 for correct and 1 otherwise, pos is
     * this player's side from updateUser, ut is the seconds used, and room is the room object from
     * code 22, sent back as received.
     */
    private void sendReseult(boolean result, int usetime, int selbtn) {
        JSONObject jo = new JSONObject();
        jo.put("cmd", 111);
        jo.put("uid", UID);
        jo.put("sel", selbtn);
        jo.put("qid", questions.getJSONObject(currentstep).getString("id"));
        jo.put("uid", UID);
        if (result) {
            jo.put("result", "0");
        } else {
            jo.put("result", "1");
        }
        jo.put("pos", pos);
        jo.put("ut", usetime);
        jo.put("room", room);
        wsManager.sendMessage(jo.toJSONString());
    }

    /**
     * Option buttons and result icons of the current question, rebuilt by pk; ivs holds both left
     * and right icons.
     */
    List<Button> btns = new ArrayList<>();
    List<ImageView> ivs = new ArrayList<>();

    boolean stop = false;
    /**
     * Room object from code 22, sent back with every answer.
     */
    JSONObject room = null;

    /**
     * Shows the avatar and name for each side present in the message and resets that side's bar;
     * the side whose uid equals this player's becomes pos, which sendReseult and code 44 rely on.
     * A message naming only one side leaves the other untouched.
     */
    private void updateUser(JSONObject jo) {
        if (jo.containsKey("left")) {
            leftimg.setVisibility(View.VISIBLE);
            leftname.setVisibility(View.VISIBLE);
            Picasso.get().load("https://www.portal.example/t/boy.jpg").into(leftimg);
            leftname.setText(jo.getJSONObject("left").getString("uname"));
            leftvpb.setProgress(0);
            if (UID.equals(jo.getJSONObject("left").getString("uid")))
            {
                pos = "l";
                Log.d("PK", "加入左边");
            }
        }
        if (jo.containsKey("right")) {
            rightimg.setVisibility(View.VISIBLE);
            rightname.setVisibility(View.VISIBLE);
            Picasso.get().load("http://www.portal.example/t/boy.jpg").into(rightimg);
            rightname.setText(jo.getJSONObject("right").getString("uname"));
            rightvpb.setProgress(0);
            if (UID.equals(jo.getJSONObject("right").getString("uid")))
            {
                pos = "r";
                Log.d("PK", "加入右边");
            }
        }
    }

    /**
     * Either l or r; stays null until a code 11 or 22 message lists this player.
     */
    String pos;
    int selbtn = -1;
    boolean lr = false, rr = false;
}
