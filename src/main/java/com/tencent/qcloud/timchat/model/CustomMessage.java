/*
 * Wraps one custom IM message element and turns it into a chat-bubble view. The constructor
 * decodes the element's ext bytes into extData and its data bytes through parse into a Type.
 * showMessage reads extData as JSON and chooses a plain text bubble or a business card view, based
 * on pushType and businessType. Card clicks call the private goto helpers, each of which starts an
 * activity with extras from the JSON. The paid voice answer card runs gotoPlayVoiceAnswer, then
 * playVoice, then downloadFile or play, and reports progress through MyHandler codes 1, 2 and 3,
 * which relabel the shared voiceAnswerMsg view. getSummary, getString and parseCustomContent build
 * plain text from custom elements for summaries and text bubbles.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.PatientApplication;
import com.cyvonor.patient.activity.BalanceDetailActivity;
import com.cyvonor.patient.activity.ConsultCommentAddActivity;
import com.cyvonor.patient.activity.ConsultRewardAddActivity;
import com.cyvonor.patient.activity.DoctorFriendDetailActivity;
import com.cyvonor.patient.activity.DoctorInquirySheetSendActivity;
import com.cyvonor.patient.activity.DoctorStoreSelectActivity;
import com.cyvonor.patient.activity.InquiryDetailActivity;
import com.cyvonor.patient.activity.MedicalServiceDetailActivity;
import com.cyvonor.patient.activity.MedicineInquiryDetailActivity;
import com.cyvonor.patient.activity.PrescribeHistoryDetailActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.patient.activity.ReferralRecordDetailActivity;
import com.cyvonor.patient.activity.VeidoOrderDetailActivity;
import com.cyvonor.patient.activity.VoiceOrderDetailActivity;
import com.cyvonor.patient.activity.WebViewActivity;
import com.cyvonor.thirdparty.zoomimage.PictureShowActivity;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.UtilString;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.MediaUtil;
import com.tencent.qcloud.ui.CommonMsg;
import com.tencent.qcloud.ui.CommonRightMsg;
import com.tencent.qcloud.ui.CommonWithImgMsg;
import com.tencent.qcloud.ui.ConsultCommentMsg;
import com.tencent.qcloud.ui.ConsultRewardMsg;
import com.tencent.qcloud.ui.DiagnosisMsg;
import com.tencent.qcloud.ui.EducationMsg;
import com.tencent.qcloud.ui.InquirySheetMsg;
import com.tencent.qcloud.ui.LuckyMoneyMsg;
import com.tencent.qcloud.ui.MedicalRecordMsg;
import com.tencent.qcloud.ui.MedicalServiceOrderMsg;
import com.tencent.qcloud.ui.MedicineInquiryMsg;
import com.tencent.qcloud.ui.PatientRewardMsg;
import com.tencent.qcloud.ui.PrescriptionMsg;
import com.tencent.qcloud.ui.PushImageMsg;
import com.tencent.qcloud.ui.PushNewsMsg;
import com.tencent.qcloud.ui.RecommendDoctorMsg;
import com.tencent.qcloud.ui.ReferralRecordMsg;
import com.tencent.qcloud.ui.TransferMsg;
import com.tencent.qcloud.ui.VoiceAnswerMsg;
import com.tencent.qcloud.ui.WithdrawalMsg;
import com.tencent.qcloud.ui.WorktimeMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息的包装类
 *
 * 输入状态消息的json格式：
 * {
 * "userAction": 14,
 * "actionParam": "EIMAMSG_InputStatus_Ing"
 * }
 */
public class CustomMessage extends Message {
    /**
     * Log tag; parse logs every decoded data payload under it, and JSON failures in parse and the
     * typing constructor are logged here too.
     */
    private String TAG = getClass().getSimpleName();
    // 类型
    private Type type;
    /**
     * userAction value that marks an input-status notice, both when parse reads it and when the
     * typing constructor writes it.
     */
    private final int TYPE_TYPING = 14;
    /**
     * Holds the actionParam of a typing notice; only parse assigns it, and only for userAction 14.
     */
    private String data;
    /**
     * UTF-8 text of the element's ext bytes. Every business check and showMessage parse it as
     * JSON, and if decoding throws it stays null, so those checks fall back to false or to a plain
     * text bubble.
     */
    private String extData;
    private String desc;

    /**
     * Exposed only through its getter and setter; playback in this class goes through the
     * MediaUtil singleton instead.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Becomes true when the play label is shown (handler code 1) and false when the stop label is
     * shown (code 2).
     */
    private boolean playing = false;
    /**
     * Card created by the paidAnswer branch of showMessage. clickPlay, clickStop and downloading
     * update its label and icon, and all three do nothing while it is still null, for example when
     * this message has never been bound as a paid answer.
     */
    private VoiceAnswerMsg voiceAnswerMsg = null;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * message. The download callbacks and the MediaUtil stop listener post their codes through it,
     * so the view updates run on that thread.
     */
    private MyHandler handler;
    /**
     * Captured on each showMessage call. clickPlay and clickStop use it for drawables and toasts,
     * so they depend on showMessage having run at least once.
     */
    private Context context;
    /**
     * Sender id of the wrapped message. The inquiry-sheet and medicine-inquiry screens receive it
     * as patientAccountNo, and the store screen receives it as doctorAccountNo.
     */
    private String identity;

    /**
     * Wraps a received message. Element 0 is cast to TIMCustomElem, so the message must begin with
     * a custom element; ext bytes fill extData and data bytes decide the Type.
     */
    public CustomMessage(TIMMessage message) {
        this.message = message;
        handler = new MyHandler(this);
        identity = message.getSender();
        TIMCustomElem e = (TIMCustomElem) message.getElement(0);
        try {
            // If UTF-8 decoding throws, extData stays null, and every later check treats the
            // message as having no business data.
            extData = new String(e.getExt(), "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // parse runs after extData is set, but it only looks at the data bytes, so the two fields
        // are independent.
        parse(e.getData());
    }

    /**
     * Builds an outgoing message holding a single custom element. Only TYPING produces a payload,
     * {"userAction":14,"actionParam":"EIMAMSG_InputStatus_Ing"}; for any other Type the element
     * carries the bytes of an empty string.
     */
    public CustomMessage(Type type) {
        message = new TIMMessage();
        handler = new MyHandler(this);
        String data = "";
        JSONObject jsonObj = new JSONObject();
        try {
            switch (type) {
                case TYPING:
                    jsonObj.put("userAction", TYPE_TYPING);
                    jsonObj.put("actionParam", "EIMAMSG_InputStatus_Ing");
                    data = jsonObj.toString();
                    break;
            }
        } catch (JSONException e) {
            // A JSON failure leaves data as an empty string, so the element is still added, just
            // with no payload.
            Log.e(TAG, "generate json error");
        }
        TIMCustomElem elem = new TIMCustomElem();
        // String.getBytes uses the platform default charset, which is UTF-8 on Android, matching
        // the UTF-8 decoding in parse.
        elem.setData(data.getBytes());
        message.addElement(elem);
    }

    /**
     * Handler code 3: posted by playVoice just before a download starts, so the card shows the
     * loading label until play or a failure replaces it.
     */
    private void downloading() {
        if (voiceAnswerMsg != null) {
            voiceAnswerMsg.getMsgTV().setText("正在加载语音文件");
        }
    }

    /**
     * Handler code 2: posted when playback stops, when a download fails, or when a tap stops a
     * running player. It resets the label and play icon; if the card has no label view, it shows
     * the same text as a toast instead.
     */
    private void clickStop() {
        if (voiceAnswerMsg != null) {
            playing = false;
            if (voiceAnswerMsg.getMsgTV() != null) {
                voiceAnswerMsg.getMsgTV().setText("点击重新播放");
                voiceAnswerMsg.getPlayIV().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bofang_touming));
            } else {
                Toast.makeText(context, "点击重新播放", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handler code 1: posted by play once the stream is handed to MediaUtil. It sets the playing
     * label and the stop icon, or shows a toast when there is no label view.
     */
    private void clickPlay() {
        if (voiceAnswerMsg != null) {
            playing = true;
            if (voiceAnswerMsg.getMsgTV() != null) {
                voiceAnswerMsg.getMsgTV().setText("播放中");
                voiceAnswerMsg.getPlayIV().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_tingzhi));
            } else {
                Toast.makeText(context, "播放中", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    // 解析自定义消息
    private void parse(byte[] data) {
        // Defaults to VALID, so empty bytes, malformed JSON, a missing userAction and any action
        // other than 14 all count as ordinary messages.
        type = Type.VALID;
        if (data != null && data.length > 0) {
            try {
                String ext = new String(data, "UTF-8");
                Log.e(TAG, ext);
                JSONObject jsonObject = new JSONObject(ext);
                // getInt throws when userAction is missing or not numeric; the catch below then
                // keeps type at VALID.
                int action = jsonObject.getInt("userAction");
                switch (action) {
                    case TYPE_TYPING:
                        type = Type.TYPING;
                        this.data = jsonObject.getString("actionParam");
                        // 过滤输入状态监听
                        if(this.data.equals("EIMAMSG_InputStatus_End")){
                            type = Type.INVALID;
                        }
                        break;
                }
            } catch (IOException e) {
                Log.e(TAG, "parse json error");
            } catch (JSONException e) {
                Log.e(TAG, "parse json error");
            }
        }
    }

    /**
     * Returns true only when businessType is freeConsultClosed, commentConsult or consultReward.
     * It returns false for any other value, for a missing key and for empty extData; a parse
     * failure is swallowed and also gives false.
     */
    public boolean isEndMsg() {
        if (extData != null && extData.length() > 0) {
            try {
                JSONObject extDataJson = new JSONObject(extData);
                if (extDataJson.has("businessType")) {
                    String businessType = extDataJson.getString("businessType");
                    if (businessType == null)
                        businessType = "";
                    if (businessType.equals("freeConsultClosed") ||
                            businessType.equals("commentConsult") ||
                            businessType.equals("consultReward")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Same pattern as isEndMsg: true only for voiceConnecting or vedioConnecting, and false on any
     * missing, other or unparsable value.
     */
    public boolean isVoiceCallMsg() {
        if (extData != null && extData.length() > 0) {
            try {
                JSONObject extDataJson = new JSONObject(extData);
                if (extDataJson.has("businessType")) {
                    String businessType = extDataJson.getString("businessType");
                    if (businessType == null)
                        businessType = "";
                    if (businessType.equals("voiceConnecting") ||
                            businessType.equals("vedioConnecting")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Parses extData again on every call and returns a new object, or null when extData is empty
     * or unparsable, so callers must check for null.
     */
    public JSONObject getExtDataJson() {
        if (extData != null && extData.length() > 0) {
            try {
                return new JSONObject(extData);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * True only for voiceDisconnected or vedioDisconnected; every other case, including parse
     * failure, returns false.
     */
    public boolean isVoiceCallEndMsg() {
        if (extData != null && extData.length() > 0) {
            try {
                JSONObject extDataJson = new JSONObject(extData);
                if (extDataJson.has("businessType")) {
                    String businessType = extDataJson.getString("businessType");
                    if (businessType == null)
                        businessType = "";
                    if (businessType.equals("voiceDisconnected") ||
                            businessType.equals("vedioDisconnected")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context viewContext) {
        clearView(viewHolder);
        // Kept in a field so the handler callbacks can reach resources and show toasts after this
        // method returns.
        this.context = viewContext;
        // Each field starts as an empty string, so a key missing from extData leaves "" and the
        // string comparisons below never meet null.
        String pushType = "";
        JSONObject extDataJson = null;
        String disagnosis = "";
        String businessType = "";
        String voiceUrl = "";
        String content = "";
        String drugTypeName = "";
        String drugType = "";
        String patientPrescriptionId = "";
        String orderNo = "";
        String processingWay = "";
        String price = "";
        // Later branches hide avatars and widen the left panel margins. Resetting both here stops
        // those changes from carrying over when the same holder shows another message.
        viewHolder.rightAvatar.setVisibility(View.VISIBLE);
        viewHolder.leftAvatar.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.leftPanel.getLayoutParams();
        // Default margins in pixels: 10 left, top and bottom, and 60 right.
        rl.setMargins(10, 10, 60, 10);
        viewHolder.leftPanel.setLayoutParams(rl);


        // If the JSONObject constructor fails, extDataJson stays null and businessType stays "",
        // so the text branch is taken. The business branches below run only when businessType was
        // read, which means extDataJson is non-null there. A failing getString partway through
        // keeps the fields read before it.
        if (extData != null && extData.length() > 0) {
            try {
                extDataJson = new JSONObject(extData);
                if (extDataJson.has("pushType")) {
                    pushType = extDataJson.getString("pushType");
                }

                if (extDataJson.has("disagnosis")) {
                    disagnosis = extDataJson.getString("disagnosis");
                }
                if (extDataJson.has("businessType")) {
                    businessType = extDataJson.getString("businessType");
                }

                if (extDataJson.has("patientPrescriptionId")) {
                    patientPrescriptionId = extDataJson.getString("patientPrescriptionId");
                }
                if (extDataJson.has("orderNo")) {
                    orderNo = extDataJson.getString("orderNo");
                }
                if (extDataJson.has("processingWay")) {
                    processingWay = extDataJson.getString("processingWay");
                }

                //用于处方
                if (extDataJson.has("drugTypeName")) {
                    drugTypeName = extDataJson.getString("drugTypeName");
                    //ZL 为诊疗处方单
                    drugType = extDataJson.optString("drugType");
                }

                if (extDataJson.has("content")) {
                    content = extDataJson.getString("content");
                }


                if (extDataJson.has("voiceUrl")) {
                    voiceUrl = extDataJson.getString("voiceUrl");
                }
                // Truncates a numeric price toward zero: "12.8" becomes "12" and "-3.5" becomes
                // "-3". A non-numeric or empty price throws NumberFormatException and keeps its
                // original text.
                if (extDataJson.has("price")) {
                    price = extDataJson.getString("price");
                    try {
                        int p = Double.valueOf(price).intValue();
                        price = "" + p;
                    } catch (NumberFormatException e) {
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // A text bubble is used only when pushType is empty and businessType is not one of the
        // listed card types. Example: {"businessType":"hospital"} renders as text, while
        // {"pushType":"luckyMoney"} skips the text branch. This list and the else-if chain below
        // must name the same types, or a listed type gets an empty bubble.
        boolean hideStatus = true;
        if (TextUtils.isEmpty(pushType) && !(
                (businessType != null && businessType.equals("InquirySheet")) ||  //问诊单
                (businessType != null && businessType.equals("DoctorInquirySheet")) ||  //新版问诊单，填完之后发送
                (businessType != null && businessType.equals("InquirySheetCompleted")) || //新版问诊单，填完展示
                (businessType != null && businessType.equals("voiceComm")) ||  //电话问诊申请通知
                (businessType != null && businessType.equals("vedioWorkTime")) ||  //视频门诊时间通知
                (businessType != null && businessType.equals("MedicineInquiry")) ||
                (businessType != null && businessType.equals("medicalServiceOrder")) || //诊疗详情单
                (businessType != null && businessType.equals("MedicalServiceConfirm")) ||  //去确认诊疗单
                (businessType != null && businessType.equals("PushNews")) ||  // 推送图文
                (businessType != null && businessType.equals("recommendDoctorToPatient")) || // 患者医生推荐
                (businessType != null && businessType.equals("msgWithdrawal")) || // 消息撤回
                (businessType != null && businessType.equals("PatientEducation")) || //患者科普
                (businessType != null && businessType.equals("DoctorWorktimeInfo")) || //医生上班时间
                (businessType != null && businessType.equals("TransferRecord")) || //付款给医生
                (businessType != null && businessType.equals("patientReward")) || //患者打赏
                (businessType != null && businessType.equals("ReferralRecord")) || //医生转诊单
                (businessType != null && businessType.equals("DoctorStoreDrugs")) || //医生活动店铺
                (businessType != null && businessType.equals("PushImage")) || //推送图片
                (businessType != null && businessType.equals("consultReward")) || //打赏问诊消息
                (businessType != null && businessType.equals("commentConsult")) //医生评价问诊消息
                )) {
            //文本消息
            TextView text = new TextView(PatientApplication.getContext());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            text.setLineSpacing(5.0f, 1.0f);
            if (isSelf()) {
                text.setTextColor(PatientApplication.getContext().getResources().getColor(R.color.white));
            } else {
                text.setTextColor(PatientApplication.getContext().getResources().getColor(R.color.black));
            }


            // Records whether any custom element exists; getString takes text only from custom
            // elements, so with none the builder would otherwise be empty.
            boolean hasCustomElem = false;
            List<TIMElem> elemList = new ArrayList<TIMElem>();

            for (int i = 0; i < message.getElementCount(); i++) {
                elemList.add(message.getElement(i));
                if(message.getElement(i).getType() == TIMElemType.Custom){
                    hasCustomElem = true;
                }
            }
            // Concatenates the parseCustomContent text of every custom element in the message, in
            // element order.
            SpannableStringBuilder sb = getString(elemList, viewContext);

            // With no custom element, a single space is put in front of the text.
            if (hasCustomElem == false) {
                sb.insert(0, " ");
            }

            if (pushType.length() > 0) {
                sb.insert(0, "");
            }
            String textContent = sb.toString();
            text.setText(textContent);
            // Wider padding (40, 20, 40, 30) is set only for text of 16 or more characters. A
            // 15-character text keeps the padding the holder already has.
            if (message.isSelf()) {
                viewHolder.rightMessage.setBackgroundResource(R.drawable.chat_buddle_green);
                if (textContent.length() >= 16) {
                    viewHolder.rightMessage.setPadding(40, 20, 40, 30);
                }
            } else {
                viewHolder.leftMessage.setBackgroundResource(R.drawable.chat_buddle_white);
                if (textContent.length() >= 16) {
                    viewHolder.leftMessage.setPadding(40, 20, 40, 30);
                }
            }

            getBubbleView(viewHolder).addView(text);
            // Marks that a text bubble was added, so the card branches below are skipped.
            hideStatus = false;
        }

        // Card branch: the bubble background is cleared and its padding zeroed so the card view
        // fills the bubble. The one exception is an own PatientEducation card, which gets its own
        // background with 10-pixel padding.
        if (hideStatus == true) {
            if (message.isSelf()) {
                if (businessType != null && businessType.equals("PatientEducation")) {
                    viewHolder.rightMessage.setBackgroundResource(R.drawable.chat_huanjiaowenzhang);
                    viewHolder.rightMessage.setPadding(10, 10, 10, 10);
                } else {
                    viewHolder.rightMessage.setBackground(null);
                    viewHolder.rightMessage.setPadding(0, 0, 0, 0);
                }
                viewHolder.rightAvatar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.leftMessage.setBackground(null);
                viewHolder.leftMessage.setPadding(0, 0, 0, 0);
            }
            // pushType is tested before any businessType, so a message that sets both, for example
            // pushType "prescription" with businessType "PushNews", renders as a prescription
            // card.
            if (pushType.equals("prescription")) {
                // drugType "ZL" shows MedicalRecordMsg with drugTypeName and content; any other
                // value shows PrescriptionMsg with a sentence built around drugTypeName. In both
                // cases a click is wired only when patientPrescriptionId is non-empty.
                if (drugType != null && drugType.equals("ZL")) {
                    MedicalRecordMsg msg = new MedicalRecordMsg(PatientApplication.getContext(), drugTypeName, content);
                    if (!TextUtils.isEmpty(patientPrescriptionId)) {
                        // Java requires locals captured by an anonymous class to be final, hence
                        // these copies of the mutable locals.
                        final String prId = patientPrescriptionId;
                        final String odNo = orderNo;
                        final String drType = drugType;
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoPrescriptionDetail(viewContext, prId, odNo, drType);
                            }
                        });
                        // Returning false leaves the long press unconsumed, so it passes on to any
                        // handler further up the view tree.
                        msg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View viewContext) {
                                return false;
                            }
                        });
                    }
                    getBubbleView(viewHolder).addView(msg);
                } else {
                    String text = "已发送一张" + drugTypeName + "处方";
                    PrescriptionMsg msg = new PrescriptionMsg(PatientApplication.getContext(), text, drugType, processingWay, true);
                    if (!TextUtils.isEmpty(patientPrescriptionId)) {
                        final String prId = patientPrescriptionId;
                        final String odNo = orderNo;
                        final String drType = drugType;
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoPrescriptionDetail(viewContext, prId, odNo, drType);
                            }
                        });
                        msg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View viewContext) {
                                return false;
                            }
                        });
                    }
                    getBubbleView(viewHolder).addView(msg);
                }
            } else if (pushType.equals("luckyMoney")) {
                // Lucky money cards get empty text and no listeners, so they cannot be clicked
                // from here.
                LuckyMoneyMsg msg = new LuckyMoneyMsg(PatientApplication.getContext(), "");
                getBubbleView(viewHolder).addView(msg);

            } else if (pushType.equals("paidAnswer")) {
                // Example: price "12.8", already truncated above, yields the notice text ending in
                // "12元". The field is replaced on every bind, so handler updates always reach the
                // card from the latest bind of this message.
                String text = "患者付费后方可收听" + "  " + price + "元";
                voiceAnswerMsg = new VoiceAnswerMsg(PatientApplication.getContext(), text);
                if (!TextUtils.isEmpty(voiceUrl)) {
                    final String vId = voiceUrl;
                    voiceAnswerMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoPlayVoiceAnswer(viewContext, vId);
                        }
                    });
                }
                getBubbleView(viewHolder).addView(voiceAnswerMsg);
            } else if (pushType.equals("patientDiagnosis")) {

                // A diagnosis card is added only when disagnosis is non-empty; the right avatar
                // becomes INVISIBLE, which keeps its space in the layout, unlike GONE.
                if (!Util.isEmpty(disagnosis)) {
                    DiagnosisMsg msg = new DiagnosisMsg(PatientApplication.getContext(), disagnosis);
                    getBubbleView(viewHolder).addView(msg);
                    viewHolder.rightAvatar.setVisibility(View.INVISIBLE);
                }
            } else if (businessType != null && businessType.equals("InquirySheet")) {
                try {
                    // fullName, chiefComplain and medicalRecordId are read with getString, so if
                    // any is missing the JSONException skips this card entirely and leaves an
                    // empty bubble.
                    String fullName = extDataJson.getString("fullName");
                    String age = "";
                    String sex = "";
                    String marriage = "";
                    if (extDataJson.has("age")) {
                        age = extDataJson.getString("age");
                    }
                    // optString gives "" for a missing key, and the has/getString pair then
                    // overwrites it when the key exists.
                    sex = extDataJson.optString("sex");
                    if (extDataJson.has("sex")) {
                        sex = extDataJson.getString("sex");
                    }
                    marriage = extDataJson.optString("marriage");
                    if (extDataJson.has("marriage")) {
                        marriage = extDataJson.getString("marriage");
                    }
                    String chiefComplain = extDataJson.getString("chiefComplain");
                    final String medicalRecordId = extDataJson.getString("medicalRecordId");


                    // Joins the non-empty parts with trailing spaces. Example: sex S, age 30 and
                    // marriage M give "S 30岁 M "; a missing age just drops the "30岁 " part.
                    String asInfo = "";
                    if (!Util.isEmpty(sex)) {
                        asInfo += sex + " ";
                    }
                    if (!Util.isEmpty(age)) {
                        asInfo += age + "岁 ";
                    }
                    if (!Util.isEmpty(marriage)) {
                        asInfo += marriage + " ";
                    }

                    InquirySheetMsg msg = new InquirySheetMsg(PatientApplication.getContext(), fullName, asInfo, chiefComplain);
                    if (!TextUtils.isEmpty(medicalRecordId)) {
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoInquirySheetDetail(viewContext, medicalRecordId);
                            }
                        });
                    }
                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("voiceComm")) {
                try {
                    String businessTitle = "";
                    if (extDataJson.has("businessTitle")) {
                        businessTitle = extDataJson.getString("businessTitle");
                    }
                    if (UtilString.isBlank(businessTitle)) {
                        businessTitle = "电话问诊申请";
                    }

                    String caseDescribe = "";
                    if (extDataJson.has("chiefComplain")) {
                        caseDescribe = extDataJson.getString("chiefComplain");
                    }

                    String commOrderNo = "";
                    if (extDataJson.has("orderNo")) {
                        commOrderNo = extDataJson.getString("orderNo");
                    }
                    final String fNo = commOrderNo;
                    CommonRightMsg msg = new CommonRightMsg(PatientApplication.getContext(), businessType, businessTitle, caseDescribe, "查看详情");
                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoDoctorVoiceCommDetail(viewContext, fNo);
                        }
                    });
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("vedioWorkTime")) {
                try {
                    String businessTitle = "";
                    if (extDataJson.has("businessTitle")) {
                        businessTitle = extDataJson.getString("businessTitle");
                    }
                    if (UtilString.isBlank(businessTitle)) {
                        businessTitle = "视频门诊预约";
                    }

                    String caseDescribe = "";
                    if (extDataJson.has("chiefComplain")) {
                        caseDescribe = extDataJson.getString("chiefComplain");
                    }

                    String commOrderNo = "";
                    if (extDataJson.has("orderNo")) {
                        commOrderNo = extDataJson.getString("orderNo");
                    }

                    String detailId = commOrderNo;
                    if (extDataJson.has("detailId")) {
                        detailId = extDataJson.getString("detailId");
                    }
                    final String fNo = detailId;
                    CommonRightMsg msg = new CommonRightMsg(PatientApplication.getContext(), businessType, businessTitle, caseDescribe, "查看详情");
                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoDoctorVedioCommDetail(viewContext, fNo, "");
                        }
                    });
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("DoctorInquirySheet")) {
                try {
                    String businessTitle = "";
                    if (extDataJson.has("businessTitle")) {
                        businessTitle = extDataJson.getString("businessTitle");
                    }

                    String description = "";
                    if (extDataJson.has("description")) {
                        description = extDataJson.getString("description");
                    }

                    String pageUrl = "";
                    if (extDataJson.has("pageUrl")) {
                        pageUrl = extDataJson.getString("pageUrl");
                    }

                    String sheetId = "";
                    if (extDataJson.has("sheetId")) {
                        sheetId = extDataJson.getString("sheetId");
                    }

                    CommonMsg msg = new CommonMsg(PatientApplication.getContext(), businessType, businessTitle, description, "查看详情");
                    if (!TextUtils.isEmpty(pageUrl)) {
                        final String fsheetId = sheetId;
                        final String fUrl = pageUrl;
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoDoctorInquirySheetDetail(viewContext, fsheetId, fUrl);
                            }
                        });
                    }
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("InquirySheetCompleted")) {
                try {
                    String businessTitle = "";
                    if (extDataJson.has("businessTitle")) {
                        businessTitle = extDataJson.getString("businessTitle");
                    }

                    String description = "";
                    if (extDataJson.has("description")) {
                        description = extDataJson.getString("description");
                    }

                    String pageUrl = "";
                    if (extDataJson.has("pageUrl")) {
                        pageUrl = extDataJson.getString("pageUrl");
                    }

                    String sheetId = "";
                    if (extDataJson.has("sheetId")) {
                        sheetId = extDataJson.getString("sheetId");
                    }

                    CommonRightMsg msg = new CommonRightMsg(PatientApplication.getContext(), businessType, businessTitle, description, "立即查看");
                    if (!TextUtils.isEmpty(pageUrl)) {
                        final String fsheetId = sheetId;
                        final String fUrl = pageUrl;
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoDoctorInquirySheetDetail(viewContext, fsheetId, fUrl);
                            }
                        });
                    }
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("medicalServiceOrder")) {
                try {
                    String businessTitle = "";
                    if (extDataJson.has("businessTitle")) {
                        businessTitle = extDataJson.getString("businessTitle");
                    }

                    String prescriptionId = "";
                    if (extDataJson.has("prescriptionId")) {
                        prescriptionId = extDataJson.getString("prescriptionId");
                    }

                    String orderNt = "";
                    if (extDataJson.has("orderNo")) {
                        orderNt = extDataJson.getString("orderNo");
                    }
                    final String prescriptionId1 = prescriptionId;
                    final String orderNo1 = orderNt;

                    MedicalServiceOrderMsg msg = new MedicalServiceOrderMsg(PatientApplication.getContext(), businessTitle, "");
                    if (!TextUtils.isEmpty(prescriptionId)) {
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoPrescriptionDetail(viewContext, prescriptionId1, orderNo1, "ZL");
                            }
                        });
                        msg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View viewContext) {
                                return false;
                            }
                        });
                    }
                    getBubbleView(viewHolder).addView(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("MedicalServiceConfirm")) {
                try {
                    String businessTitle = "";
                    if (extDataJson.has("businessTitle")) {
                        businessTitle = extDataJson.getString("businessTitle");
                    }

                    String ctt = "";
                    if (extDataJson.has("content")) {
                        ctt = extDataJson.getString("content");
                    }

                    String prescriptionId = "";
                    if (extDataJson.has("prescriptionId")) {
                        prescriptionId = extDataJson.getString("prescriptionId");
                    }

                    String orderNt = "";
                    if (extDataJson.has("orderNo")) {
                        orderNt = extDataJson.getString("orderNo");
                    }
                    final String orderNo1 = orderNt;


                    CommonMsg msg = new CommonMsg(PatientApplication.getContext(), businessType, businessTitle, ctt, "去确认");
                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoPrescriptionDetail(viewContext, "", orderNo1, "ZL");
                        }
                    });
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("MedicineInquiry")) {
                try {
                    String fullName = extDataJson.getString("fullName");
                    String age = "";
                    String sex = "";
                    String marriage = "";
                    if (extDataJson.has("age")) {
                        age = extDataJson.getString("age");
                    }
                    sex = extDataJson.optString("sex");
                    if (extDataJson.has("sex")) {
                        sex = extDataJson.getString("sex");
                    }
                    marriage = extDataJson.optString("marriage");
                    if (extDataJson.has("marriage")) {
                        marriage = extDataJson.getString("marriage");
                    }
                    String diagnosis = "";
                    if (extDataJson.has("diagnosis")) {
                        diagnosis = extDataJson.getString("diagnosis");
                    }
                    String chiefComplain = extDataJson.getString("chiefComplain");
                    final String diagnosis1 = diagnosis;
                    final String medicalRecordId = extDataJson.getString("medicalRecordId");
                    // The fallback is the outer orderNo, which was read from the same key, so when
                    // the key is absent both sides give "".
                    final String orderNo1 = extDataJson.has("orderNo") ? extDataJson.getString("orderNo") : orderNo;

                    String asInfo = "";
                    if (!Util.isEmpty(sex)) {
                        asInfo += sex + " ";
                    }
                    if (!Util.isEmpty(age)) {
                        asInfo += age + "岁 ";
                    }
                    if (!Util.isEmpty(marriage)) {
                        asInfo += marriage + " ";
                    }

                    MedicineInquiryMsg msg = new MedicineInquiryMsg(PatientApplication.getContext(), fullName, asInfo, chiefComplain);
                    if (!TextUtils.isEmpty(medicalRecordId)) {
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoMedicineInquiryDetail(viewContext, medicalRecordId, orderNo1, diagnosis1);
                            }
                        });
                        msg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View viewContext) {
                                return false;
                            }
                        });
                    }
                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("PatientEducation")) {//患者科普
                try {
                    JSONObject edu = extDataJson.getJSONObject("education");
                    String objectType = edu.getString("objectType");
                    String objectName = "患教文章";
                    if (edu.has("objectName")) {
                        objectName = edu.getString("objectName");
                    }
                    String title = edu.getString("title");
                    String remind = edu.getString("remind");
                    if (objectType.equals("notice")) {
                        objectName = "医生公告";
                    } else {
                        remind = title;
                    }
                    String eduContent = edu.getString("content");
                    String pic = edu.getString("pic");

                    EducationMsg msg =
                            new EducationMsg(PatientApplication.getContext(), objectName, remind, eduContent, pic);

                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("DoctorWorktimeInfo")) {//医生上班时间
                try {
                    String worktimeContent = extDataJson.getString("content");

                    String doctorAccountNo = "";
                    if (extDataJson.has("doctorAccountNo")) {
                        doctorAccountNo = extDataJson.getString("doctorAccountNo");
                    }
                    String doctorId = "";
                    if (extDataJson.has("doctorId")) {
                        doctorId = extDataJson.getString("doctorId");
                    }

                    WorktimeMsg msg = new WorktimeMsg(PatientApplication.getContext(), worktimeContent);
                    final String fdoctorAccountNo = doctorAccountNo;
                    final String fdoctorId = doctorId;

                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoWorktimeSetting(viewContext, fdoctorAccountNo, fdoctorId);
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("TransferRecord")) {//付款给医生
                try {
                    String transferPrice = extDataJson.getString("price");
                    String fromTips = extDataJson.getString("fromTips");
                    String toTips = extDataJson.getString("toTips");

                    TransferMsg msg;
                    if (message.isSelf()) {
                        msg = new TransferMsg(PatientApplication.getContext(),
                                "¥" + transferPrice, fromTips, "right");
                    } else {
                        msg = new TransferMsg(PatientApplication.getContext(),
                                toTips, "¥" + transferPrice, "left");
                    }

                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoBalanceDetail(viewContext);
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("patientReward")) {//医生被打赏
                try {
                    String msgContent = extDataJson.getString("title");

                    String rewardPrice = "";
                    if (extDataJson.has("price")) {
                        rewardPrice = extDataJson.getString("price");
                    }
                    String lookupPic = "";
                    if (extDataJson.has("lookupPic")) {
                        lookupPic = extDataJson.getString("lookupPic");  //头像
                    }
                    String lookupName = "";
                    if (extDataJson.has("lookupName")) {
                        lookupName = extDataJson.getString("lookupName");
                    }

                    if (!UtilString.isBlank(rewardPrice)) {
                        if (UtilString.isBlank(lookupName)) {
                            lookupName = "¥" + rewardPrice;
                        } else {
                            lookupName += " ¥" + rewardPrice;
                        }
                    }

                    PatientRewardMsg msg = new PatientRewardMsg(PatientApplication.getContext(), msgContent, lookupName, lookupPic);
                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("PushImage")) {//推送图片
                try {
                    final String imgUrl = extDataJson.getString("imageUrl");
                    PushImageMsg msg = new PushImageMsg(PatientApplication.getContext(), imgUrl);
                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoPreviewPushImage(viewContext, imgUrl);
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("ReferralRecord")) {//转诊单
                try {
                    String disease = extDataJson.getString("content");

                    String title = extDataJson.getString("title");
                    String patientName = extDataJson.getString("fullName");
                    String sex = extDataJson.getString("sex");
                    String age = extDataJson.getString("age");
                    String maritalStatus = extDataJson.getString("marriage");
                    final String referralRecord = extDataJson.getString("referralRecordId");

                    if (!UtilString.isBlank(sex)) {
                        patientName += " " + sex;
                    }
                    if (!UtilString.isBlank(age) && !age.equals("0")) {
                        patientName += " " + age + "岁";
                    }
                    if (!UtilString.isBlank(maritalStatus)) {
                        patientName += " " + maritalStatus;
                    }

                    ReferralRecordMsg msg;
                    if (message.isSelf()) {
                        msg = new ReferralRecordMsg(PatientApplication.getContext(),
                                title, patientName, disease, "right");
                    } else {
                        msg = new ReferralRecordMsg(PatientApplication.getContext(),
                                title, patientName, disease, "left");
                    }

                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoReferralRecordDetail(viewContext, referralRecord);
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("DoctorStoreDrugs")) {//医生店铺活动
                try {
                    String img = "";
                    String drugName = "";
                    JSONArray drugsArray = extDataJson.getJSONArray("drugs");

                    if (drugsArray != null && drugsArray.length() > 0) {
                        img = drugsArray.getJSONObject(0).getString("drugPic");
                        drugName = drugsArray.getJSONObject(0).getString("drugName");
                    }


                    CommonWithImgMsg msg = new CommonWithImgMsg(PatientApplication.getContext(),
                            img, "好医优选", drugName, "查看详情");

                    final String drugJsonStr = drugsArray.toString();

                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoDrugStore(viewContext, drugJsonStr);
                        }
                    });
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("PushNews")) {//推送图文
                try {
                    String title = "";
                    String summary = "";
                    if (extDataJson.has("summary")) {
                        title = extDataJson.getString("content");
                        summary = extDataJson.getString("summary");
                    } else if (extDataJson.has("title")) {
                        title = extDataJson.getString("title");
                        summary = extDataJson.getString("content");
                    }
                    final String title1 = title;
                    String shareAvail = "";
                    if (extDataJson.has("shareAvail")) {
                        try {
                            shareAvail = extDataJson.getString("shareAvail");
                            // shareAvail ends up in gotoWebview, where only the exact value "1"
                            // turns on sharing.
                            if (shareAvail == null) {
                                shareAvail = "";
                            }
                        } catch (Exception e) {
                        }
                    }
                    final String shareAvail1 = shareAvail;
                    String time = extDataJson.getString("time");
                    String picUrl = extDataJson.getString("picUrl");
                    final String pageUrl = extDataJson.getString("pageUrl");
                    PushNewsMsg msg = new PushNewsMsg(PatientApplication.getContext(), title, time, summary, picUrl);
                    if (!UtilString.isEmpty(pageUrl)) {
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoWebview(viewContext, pageUrl, title1, shareAvail1);
                            }
                        });
                    }
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);

                    // News cards drop both avatars and use 40-pixel side margins, so the card
                    // spans the row symmetrically.
                    viewHolder.rightAvatar.setVisibility(View.GONE);
                    viewHolder.leftAvatar.setVisibility(View.GONE);

                    rl = (RelativeLayout.LayoutParams) viewHolder.leftPanel.getLayoutParams();
                    rl.setMargins(40, 10, 40, 10);
                    viewHolder.leftPanel.setLayoutParams(rl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("commentConsult")) {//医生被评价
                try {
                    final String chatTime = extDataJson.getString("chatTime");
                    final String orderNo1 = extDataJson.getString("orderNo");
                    JSONObject doctor = extDataJson.getJSONObject("doctor");
                    final String doctorName1 = doctor.getString("name");
                    final String professional1 = doctor.getString("professional");
                    final String doctorPic1 = doctor.getString("pic");
                    final String doctorAccountNo1 = doctor.getString("doctorAccountNo");
                    final String hosName1 = doctor.getString("hospitalName");
                    ConsultCommentMsg msg = new ConsultCommentMsg(PatientApplication.getContext(), doctorName1,
                            professional1, chatTime, doctorPic1);

                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoCommentDoctor(viewContext, doctorAccountNo1, doctorName1, doctorPic1, hosName1, professional1, orderNo1);
                        }
                    });
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);

                    viewHolder.rightAvatar.setVisibility(View.GONE);
                    viewHolder.leftAvatar.setVisibility(View.GONE);

                    rl = (RelativeLayout.LayoutParams) viewHolder.leftPanel.getLayoutParams();
                    rl.setMargins(40, 10, 40, 10);
                    viewHolder.leftPanel.setLayoutParams(rl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("consultReward")) {//打赏医生
                try {
                    final String patientRewardNo1 = extDataJson.getString("patientRewardNo");
                    final String chatTime = extDataJson.getString("chatTime");
                    JSONObject doctor = extDataJson.getJSONObject("doctor");
                    final String doctorName1 = doctor.getString("name");
                    final String professional1 = doctor.getString("professional");
                    final String doctorPic1 = doctor.getString("pic");
                    final String doctorAccountNo1 = doctor.getString("doctorAccountNo");
                    ConsultRewardMsg msg = new ConsultRewardMsg(PatientApplication.getContext(), doctorName1,
                            professional1, chatTime, doctorPic1);

                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoRewardDoctor(viewContext, doctorAccountNo1, patientRewardNo1);
                        }
                    });
                    msg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View viewContext) {
                            return false;
                        }
                    });
                    getBubbleView(viewHolder).addView(msg);

                    viewHolder.rightAvatar.setVisibility(View.GONE);
                    viewHolder.leftAvatar.setVisibility(View.GONE);

                    rl = (RelativeLayout.LayoutParams) viewHolder.leftPanel.getLayoutParams();
                    rl.setMargins(40, 10, 40, 10);
                    viewHolder.leftPanel.setLayoutParams(rl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("recommendDoctorToPatient")) {//患者医生推荐
                try {
                    JSONObject doctor = extDataJson.getJSONObject("doctor");
                    final String doctorName = doctor.getString("name");
                    final String professional = doctor.getString("professional");
                    final String hospitalName = doctor.getString("hospitalName");
                    final String departmentName = doctor.getString("departmentName");
                    final String doctorPic = doctor.getString("pic");

                    RecommendDoctorMsg msg = new RecommendDoctorMsg(PatientApplication.getContext(), doctorName, professional, departmentName, hospitalName, doctorPic);
                    getBubbleView(viewHolder).addView(msg);

                    viewHolder.rightAvatar.setVisibility(View.INVISIBLE);
                    viewHolder.leftAvatar.setVisibility(View.INVISIBLE);

                    rl = (RelativeLayout.LayoutParams) viewHolder.leftPanel.getLayoutParams();
                    rl.setMargins(40, 10, 40, 10);
                    viewHolder.leftPanel.setLayoutParams(rl);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("msgWithdrawal")) {//消息撤回
                try {
                    WithdrawalMsg msg = new WithdrawalMsg(PatientApplication.getContext(), "");
                    getBubbleView(viewHolder).addView(msg);
                    viewHolder.rightAvatar.setVisibility(View.INVISIBLE);
                    viewHolder.leftAvatar.setVisibility(View.GONE);

                    rl = (RelativeLayout.LayoutParams) viewHolder.leftPanel.getLayoutParams();
                    rl.setMargins(40, 10, 40, 10);
                    viewHolder.leftPanel.setLayoutParams(rl);
                    viewHolder.systemMessage.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                viewHolder.rightAvatar.setVisibility(View.VISIBLE);
                viewHolder.leftAvatar.setVisibility(View.VISIBLE);

                rl = (RelativeLayout.LayoutParams) viewHolder.leftPanel.getLayoutParams();
                rl.setMargins(10, 10, 60, 10);
                viewHolder.leftPanel.setLayoutParams(rl);
            }
        }

        // Runs after both the text path and every card path.
        showStatus(viewHolder);

    }


    /**
     * 语音消息播放
     */
    private void gotoPlayVoiceAnswer(Context context, String voiceUrl) {
        if (TextUtils.isEmpty(voiceUrl)) {
            return;
        }
        if (MediaUtil.getInstance().getPlayer().isPlaying()) {
            handler.sendEmptyMessage(2);
            MediaUtil.getInstance().stop();
        } else {
            String voicePath = "https://media.example" + voiceUrl;
            this.playVoice(voicePath, context);
        }
    }

    /**
     * 播放语音文件
     *
     * @param url
     */
    private void playVoice(final String url, Context context) {
        String name = url.substring(url.lastIndexOf("/") + 1);
        final String path = FileUtil.getFileDirPathByType("audio") + "/" + name;
        File file = new File(path);
        if (!file.exists()) {
            handler.sendEmptyMessage(3);
            downloadFile(url, path);
        } else {
            play(path);
        }
    }

    /**
     * Hands an open stream to MediaUtil, registers a stop listener that sends code 2, then sends
     * code 1. If the file cannot be opened no code is sent, so the card keeps its previous label.
     */
    private void play(final String path) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
            MediaUtil.getInstance().play(fis);
            MediaUtil.getInstance().setEventListener(new MediaUtil.EventListener() {
                @Override
                public void onStop() {
                    handler.sendEmptyMessage(2);
                }
            });
            handler.sendEmptyMessage(1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载文件
     *
     * @param url
     * @param path
     */
    private void downloadFile(final String url, final String path) {
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.download(url, path, new AjaxCallBack<File>() {
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(File f) {
                play(path);
                super.onSuccess(f);
            }

            @Override
            public void onFailure(Throwable t, int errorNo,
                                  String strMsg) {
                handler.sendEmptyMessage(2);
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * 处方 跳转详情
     *
     * @param context
     * @param prescriptionId
     * @param orderNo
     * @param drugType
     */
    private void gotoPrescriptionDetail(Context context, String prescriptionId, String orderNo, String drugType) {
        Intent i;
        if (drugType.equals("ZL")) {
            i = new Intent(context, MedicalServiceDetailActivity.class);
            i.putExtra("prescriptionId", prescriptionId);
            i.putExtra("orderNo", orderNo);
            context.startActivity(i);
        } else {
            i = new Intent(context, PrescribeHistoryDetailActivity.class);
            i.putExtra("prescriptionId", prescriptionId);
            i.putExtra("orderNo", orderNo);
            context.startActivity(i);
        }
    }

    /**
     * 查看电话语音问诊详情
     *
     * @param context
     * @param orderNo
     */
    private void gotoDoctorVoiceCommDetail(Context context, String orderNo) {
        if (TextUtils.isEmpty(orderNo)) {
            return;
        }

        Intent i = new Intent();
        i.setClass(context, VoiceOrderDetailActivity.class);
        i.putExtra("orderNo", orderNo);
        context.startActivity(i);
    }

    /**
     * 查看视频门诊详情
     *
     * @param context
     * @param orderNo
     * @param detailId
     */
    private void gotoDoctorVedioCommDetail(Context context, String orderNo, String detailId) {
        if (TextUtils.isEmpty(orderNo)) {
            return;
        }

        Intent i = new Intent();
        i.setClass(context, VeidoOrderDetailActivity.class);
        i.putExtra("orderNo", orderNo);
        i.putExtra("detailId", detailId);

        context.startActivity(i);
    }


    /**
     * A missing pageUrl does nothing. The sender id goes in as patientAccountNo with an empty
     * title, and completed is true.
     */
    private void gotoDoctorInquirySheetDetail(Context context, String sheetId, String pageUrl) {
        if (TextUtils.isEmpty(pageUrl)) {
            return;
        }

        Intent i = new Intent();
        i.setClass(context, DoctorInquirySheetSendActivity.class);
        i.putExtra("patientAccountNo", identity);
        i.putExtra("title", "");
        i.putExtra("sheetId", sheetId);
        i.putExtra("pageUrl", pageUrl);
        i.putExtra("completed", true);
        context.startActivity(i);
    }

    /**
     * 病历
     */
    private void gotoInquirySheetDetail(Context context, String medicalRecordId) {
        if (TextUtils.isEmpty(medicalRecordId)) {
            return;
        }

        Intent i = new Intent(context, InquiryDetailActivity.class);
        i.putExtra("medicalRecordId", medicalRecordId);

        context.startActivity(i);

    }

    /**
     * 问诊单
     *
     * @param context
     * @param medicalRecordId
     * @param orderNo
     * @param diagnosis
     */
    private void gotoMedicineInquiryDetail(Context context, String medicalRecordId, String orderNo, String diagnosis) {
        if (TextUtils.isEmpty(medicalRecordId)) {
            return;
        }
        Intent i = new Intent(context, MedicineInquiryDetailActivity.class);
        i.putExtra("medicalRecordId", medicalRecordId);
        i.putExtra("orderNo", orderNo);
        i.putExtra("patientAccountNo", identity);
        i.putExtra("diagnosis", diagnosis);
        context.startActivity(i);
    }

    /**
     * 店铺
     *
     * @param context
     * @param drugJsonStr
     */
    private void gotoDrugStore(Context context, String drugJsonStr) {
        Intent i = new Intent(context, DoctorStoreSelectActivity.class);
        i.putExtra("drugJsonStr", drugJsonStr);
        i.putExtra("doctorAccountNo", identity);
        context.startActivity(i);
    }


    /**
     * 图文推送webview
     *
     * @param context
     * @param pageUrl
     * @param title
     * @param shareAvail
     */
    private void gotoWebview(Context context, String pageUrl, String title, String shareAvail) {
        if (TextUtils.isEmpty(pageUrl))
            return;
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("pageUrl", pageUrl);
        i.putExtra("title", title);
        if (shareAvail != null && shareAvail.equals("1")) {
            i.putExtra("needShare", true);
        }
        context.startActivity(i);
    }

    /**
     * 评论医生
     *
     * @param context
     * @param doctorAccountNo
     * @param doctorName
     * @param doctorPic
     * @param hosName
     * @param professional
     * @param orderNo
     */
    private void gotoCommentDoctor(Context context,
                                   String doctorAccountNo, String doctorName, String doctorPic,
                                   String hosName, String professional, String orderNo) {
        Intent i = new Intent(context, ConsultCommentAddActivity.class);
        i.putExtra("doctorAccountNo", doctorAccountNo);
        i.putExtra("doctorName", doctorName);
        i.putExtra("doctorPic", doctorPic);
        i.putExtra("hosName", hosName);
        i.putExtra("professional", professional);
        i.putExtra("orderNo", orderNo);


        context.startActivity(i);
    }

    /**
     * 打赏医生
     *
     * @param context
     * @param doctorAccountNo
     */
    private void gotoRewardDoctor(Context context,
                                  String doctorAccountNo, String patientRewardNo) {
        if (patientRewardNo == null)
            patientRewardNo = "";
        if (UtilString.isBlank(doctorAccountNo)) {
            return;
        }
        Intent i = new Intent(context, ConsultRewardAddActivity.class);
        i.putExtra("patientRewardNo", patientRewardNo);
        i.putExtra("doctorAccountNo", doctorAccountNo);

        context.startActivity(i);
    }

    /**
     * 医生详情
     *
     * @param context
     * @param friendAccountNo
     */
    private void gotoWorktimeSetting(Context context, String friendAccountNo, String doctorId) {
        Intent i = new Intent(context, DoctorFriendDetailActivity.class);
        i.putExtra("friendAccountNo", friendAccountNo);
        i.putExtra("doctorId", doctorId);

        context.startActivity(i);
    }

    private void gotoBalanceDetail(Context context) {
        Intent i = new Intent(context, BalanceDetailActivity.class);
        context.startActivity(i);
    }

    private void gotoReferralRecordDetail(Context context, String referralRecordId) {
        Intent i = new Intent(context, ReferralRecordDetailActivity.class);
        i.putExtra("referralRecordId", referralRecordId);

        context.startActivity(i);
    }

    /**
     * The same URL fills both url and smallPath, and isDemo is always "N".
     */
    private void gotoPreviewPushImage(Context context, String imgUrl) {
        Intent i = new Intent(context, PictureShowActivity.class);
        i.putExtra("url", imgUrl);
        i.putExtra("smallPath", imgUrl);
        i.putExtra("isDemo", "N");
        context.startActivity(i);
    }


    /**
     * Only custom elements contribute text, other element types are skipped, and each element's
     * text comes from parseCustomContent in element order.
     */
    @Override
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); ++i) {
            TIMElem elem = message.getElement(i);
            TIMElemType type = elem.getType();
            switch (type) {
                case Custom:
                    TIMCustomElem customElem = (TIMCustomElem) elem;
                    SpannableStringBuilder sb1 = new SpannableStringBuilder();
                    parseCustomContent(customElem, sb1);

                    sb.append(sb1.toString());
                    break;
            }
        }

        return sb.toString();
    }

    @Override
    public void save() {
    }

    /**
     * Static form of the same loop, so callers can pass any list; showMessage uses it to fill text
     * bubbles.
     */
    public static SpannableStringBuilder getString(List<TIMElem> timElems, Context context) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < timElems.size(); ++i) {
            TIMElem elem = timElems.get(i);
            TIMElemType type = elem.getType();
            switch (type) {
                case Custom:
                    TIMCustomElem customElem = (TIMCustomElem) timElems.get(i);
                    SpannableStringBuilder sb1 = new SpannableStringBuilder();
                    parseCustomContent(customElem, sb1);

                    sb.append(sb1.toString());
                    break;
            }
        }
        return sb;
    }

    /**
     * Checks in order: empty ext appends desc. A businessType with content appends content.
     * hospital, doctor and drug append one "\r\n"-prefixed line per array entry, for example
     * "\r\nN P [H D]" for a doctor. Any other businessType appends desc, and pushType alone
     * appends desc. With neither key nothing is added, and a JSON error midway keeps the lines
     * already appended.
     */
    public static void parseCustomContent(TIMCustomElem customElem, SpannableStringBuilder sb1) {
        try {
            String extData = new String(customElem.getExt(),"utf-8");
            if(extData.length()>0) {
                JSONObject extDataJson = new JSONObject(extData);
                if (extDataJson.has("businessType")) {
                    String businessType = extDataJson.getString("businessType");
                    if (extDataJson.has("content")) {
                        sb1.append(extDataJson.getString("content"));
                    }else{
                        if("hospital".equals(businessType)){
                            JSONArray array = extDataJson.getJSONArray("hospitals");
                            for(int m = 0; m < array.length(); m++){
                                sb1.append("\r\n"+array.getJSONObject(m).getString("name"));
                            }
                        }else  if("doctor".equals(businessType)){
                            JSONArray array = extDataJson.getJSONArray("doctors");
                            for(int m = 0; m < array.length(); m++){
                                JSONObject doc = array.getJSONObject(m);
                                sb1.append("\r\n"+doc.getString("name")
                                        +" "+doc.getString("professional")+" ["+doc.getString("hospitalName")
                                        +" "+doc.getString("departmentName")+"]");
                            }
                        }else  if("drug".equals(businessType)){
                            JSONArray array = extDataJson.getJSONArray("drugs");
                            for(int m = 0; m < array.length(); m++){
                                sb1.append("\r\n"+array.getJSONObject(m).getString("name"));
                            }
                        }else {
                            sb1.append(customElem.getDesc());
                        }
                    }
                } else if(extDataJson.has("pushType")){
                    sb1.append(customElem.getDesc());
                }
            }else {
                sb1.append(customElem.getDesc());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义消息的类型
     */
    public enum Type {
        TYPING, // 正在输入
        /**
         * Set by parse when a typing notice carries the end-of-input marker.
         */
        INVALID,
        /**
         * Default that parse assigns to every received message that is not a typing notice.
         */
        VALID
    }

    /**
     * A static class holding only a WeakReference, so pending messages do not keep the
     * CustomMessage reachable. It maps code 1 to clickPlay, code 2 to clickStop and code 3 to
     * downloading; other codes are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<CustomMessage> mActivity;

        MyHandler(CustomMessage activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            final CustomMessage activity = mActivity.get();
            switch (msg.what) {
                case 1:
                    activity.clickPlay();
                    break;
                case 2:
                    activity.clickStop();
                    break;
                case 3:
                    activity.downloading();
                    break;
            }
        }
    }

}
