/*
 * Drives ChatActivity with custom IM messages and checks how each one is drawn and what tapping it
 * opens. put stores a custom element in the C2C conversation with d20001, and openChat then starts
 * the activity, which reads those messages. card builds a row through ChatAdapter and takes the
 * first child of its left-message container. One table-driven test covers every card kind in
 * CARDS. A second test follows a paid voice answer through download, playback to the end, replay
 * and stop, with MediaPlayer faked by Robolectric.
 */
package com.tencent.qcloud.timchat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.AppTestCase;
import com.cyvonor.patient.activity.ChatActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.util.FileUtil;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.ui.VoiceAnswerMsg;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

public class CustomMessageTest extends AppTestCase {

	// ext JSON (' for ") -> card class, its texts (|), screen a tap opens, one extra (key=value)
	private static final String[][] CARDS = {
		{"{'pushType':'prescription','drugType':'ZL','drugTypeName':'诊疗单','content':'针灸一次','patientPrescriptionId':'PR1','orderNo':'O1'}", "MedicalRecordMsg", "诊疗单|针灸一次", "MedicalServiceDetailActivity", "orderNo=O1"},
		{"{'pushType':'prescription','drugType':'XY','drugTypeName':'西药','processingWay':'代煎','patientPrescriptionId':'PR2'}", "PrescriptionMsg", "已发送一张西药处方|代煎", "PrescribeHistoryDetailActivity", "prescriptionId=PR2"},
		{"{'pushType':'luckyMoney'}", "LuckyMoneyMsg", "红包", null, null},
		{"{'pushType':'patientDiagnosis','disagnosis':'胃炎'}", "DiagnosisMsg", "胃炎", null, null},
		{"{'businessType':'InquirySheet','fullName':'张伟','age':'30','sex':'男','marriage':'已婚','chiefComplain':'头痛','medicalRecordId':'MR1'}", "InquirySheetMsg", "张伟 男 30岁 已婚|头痛", "InquiryDetailActivity", "medicalRecordId=MR1"},
		{"{'businessType':'InquirySheet','fullName':'李娜','age':'25','chiefComplain':'失眠','medicalRecordId':'MR3'}", "InquirySheetMsg", "李娜|25岁|失眠", "InquiryDetailActivity", "medicalRecordId=MR3"},
		{"{'businessType':'voiceComm','businessTitle':'电话问诊','chiefComplain':'咳嗽','orderNo':'VO1'}", "CommonRightMsg", "电话问诊|咳嗽|查看详情", "VoiceOrderDetailActivity", "orderNo=VO1"},
		{"{'businessType':'vedioWorkTime','chiefComplain':'复诊','orderNo':'VD1'}", "CommonRightMsg", "视频门诊预约|复诊", "VeidoOrderDetailActivity", "orderNo=VD1"},
		{"{'businessType':'DoctorInquirySheet','businessTitle':'问诊表','description':'请填写','pageUrl':'http://m.clinic.example/s','sheetId':'S1'}", "CommonMsg", "问诊表|请填写|查看详情", "DoctorInquirySheetSendActivity", "patientAccountNo=d20001"},
		{"{'businessType':'InquirySheetCompleted','businessTitle':'问诊表','description':'已填写','pageUrl':'http://m.clinic.example/s','sheetId':'S2'}", "CommonRightMsg", "已填写|立即查看", "DoctorInquirySheetSendActivity", "sheetId=S2"},
		{"{'businessType':'medicalServiceOrder','businessTitle':'诊疗详情','prescriptionId':'PR3'}", "MedicalServiceOrderMsg", "诊疗详情", "MedicalServiceDetailActivity", "prescriptionId=PR3"},
		{"{'businessType':'MedicalServiceConfirm','businessTitle':'确认诊疗','content':'请确认','orderNo':'O4'}", "CommonMsg", "确认诊疗|请确认|去确认", "MedicalServiceDetailActivity", "orderNo=O4"},
		{"{'businessType':'MedicineInquiry','fullName':'张伟','sex':'男','marriage':'未婚','diagnosis':'感冒','chiefComplain':'发热','medicalRecordId':'MR2'}", "MedicineInquiryMsg", "张伟 男 未婚|发热", "MedicineInquiryDetailActivity", "diagnosis=感冒"},
		{"{'businessType':'MedicineInquiry','fullName':'李娜','chiefComplain':'咳嗽','medicalRecordId':'MR4'}", "MedicineInquiryMsg", "李娜|咳嗽", "MedicineInquiryDetailActivity", null},
		{"{'businessType':'PatientEducation','education':{'objectType':'article','title':'控糖','remind':'r','content':'少吃糖','pic':''}}", "EducationMsg", "患教文章|控糖|少吃糖", null, null},
		{"{'businessType':'PatientEducation','education':{'objectType':'notice','title':'t','remind':'周一停诊','content':'c','pic':''}}", "EducationMsg", "医生公告|周一停诊", null, null},
		{"{'businessType':'DoctorWorktimeInfo','content':'周三上午','doctorAccountNo':'d20001'}", "WorktimeMsg", "周三上午", "DoctorFriendDetailActivity", "friendAccountNo=d20001"},
		{"{'businessType':'TransferRecord','price':'50','fromTips':'已转账','toTips':'已收款'}", "TransferMsg", "已收款|¥50", "BalanceDetailActivity", null},
		{"{'businessType':'patientReward','title':'感谢打赏','price':'8','lookupName':'小张'}", "PatientRewardMsg", "感谢打赏|小张 ¥8", null, null},
		{"{'businessType':'PushImage','imageUrl':'https://image.patient-app.example/media/account/p10001.png'}", "PushImageMsg", "", "PictureShowActivity", "url=https://image.patient-app.example/media/account/p10001.png"},
		{"{'businessType':'ReferralRecord','content':'高血压','title':'转诊单','fullName':'张伟','sex':'男','age':'0','marriage':'已婚','referralRecordId':'RR1'}", "ReferralRecordMsg", "转诊单|张伟 男 已婚|高血压", "ReferralRecordDetailActivity", "referralRecordId=RR1"},
		{"{'businessType':'DoctorStoreDrugs','content':'c','drugs':[{'drugPic':'','drugName':'阿莫西林'}]}", "CommonWithImgMsg", "好医优选|阿莫西林|查看详情", "DoctorStoreSelectActivity", "doctorAccountNo=d20001"},
		{"{'businessType':'PushNews','content':'春季养生','summary':'多喝水','time':'03-01','picUrl':'','pageUrl':'http://m.service.example/n1'}", "PushNewsMsg", "春季养生|03-01|多喝水", "WebViewActivity", "title=春季养生"},
		{"{'businessType':'commentConsult','chatTime':'03-01','orderNo':'O6','doctor':{'name':'王建国','professional':'主任医师','pic':'','doctorAccountNo':'d20001','hospitalName':'人民医院'}}", "ConsultCommentMsg", "王建国 主任医师|03-01", "ConsultCommentAddActivity", "hosName=人民医院"},
		{"{'businessType':'consultReward','patientRewardNo':'PW1','chatTime':'03-01','doctor':{'name':'王建国','professional':'主任医师','pic':'','doctorAccountNo':'d20001'}}", "ConsultRewardMsg", "王建国 主任医师|03-01", "ConsultRewardAddActivity", "patientRewardNo=PW1"},
		{"{'businessType':'recommendDoctorToPatient','doctor':{'name':'李秀英','professional':'副主任医师','hospitalName':'人民医院','departmentName':'儿科','pic':''}}", "RecommendDoctorMsg", "李秀英 副主任医师|人民医院 儿科", null, null},
		{"{'businessType':'msgWithdrawal'}", "WithdrawalMsg", "消息已撤回", null, null},
		// no special type: the text bubble with the summary (content, else the desc)
		{"{'businessType':'freeConsultClosed','content':'问诊已结束'}", "TextView", "问诊已结束", null, null},
		{"", "TextView", "[新消息]", null, null},
	};

	/**
	 * Every message is put before the chat opens, so row i of the list should match CARDS[i]; the
	 * count check below guards that alignment.
	 */
	@Test
	public void cardsShowExtTextsAndOpenTheirScreens() throws Exception {
		for (String[] c : CARDS) {
			put(c[0]);
		}
		ChatActivity chat = openChat();
		ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
		assertEquals(CARDS.length, lv.getAdapter().getCount());
		for (int i = 0; i < CARDS.length; i++) {
			String[] c = CARDS[i];
			View card = card(lv, i);
			// The ext JSON is the failure message, so a wrong card class points straight at its
			// table row.
			assertEquals(c[0], c[1], card.getClass().getSimpleName());
			String texts = texts(card);
			// Each expected text only has to occur somewhere in the card's joined texts; order and
			// any extra texts are not checked. An empty expected column, as in the PushImage row,
			// splits into one empty string, which every string contains.
			for (String t : c[2].split("\\|")) {
				assertTrue(c[1] + " shows " + texts, texts.contains(t));
			}
			// getNextStartedActivity consumes the intent it returns, so each pass sees only what
			// its own tap started. Null is expected for rows whose screen column is null.
			card.performClick();
			Intent next = shadowOf(chat).getNextStartedActivity();
			if (c[3] == null) {
				assertNull(c[0], next);
				continue;
			}
			// The regex strips everything up to the last dot, so ".activity.InquiryDetailActivity"
			// and a fully qualified name both become "InquiryDetailActivity".
			assertEquals(c[0], c[3], next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
			if (c[4] != null) {
				// A limit of 2 splits only at the first '=', so an '=' inside the value stays part
				// of it.
				String[] kv = c[4].split("=", 2);
				assertEquals(c[0], kv[1], next.getStringExtra(kv[0]));
			}
		}
	}

	@Test
	public void paidAnswerDownloadsAndPlaysItsVoice() throws Exception {
		final File served = new File("stubs/gateway/files/media/voice/answer_70001.wav");
		// ShadowMediaPlayer finds media info only by DataSource. The transform names a
		// file-descriptor source by the size of its file, so the downloaded copy matches the key
		// registered below as long as its length equals the served file's.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return "voice:" + new FileInputStream(fd).getChannel().size();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The registered info gives a 3000 ms duration and no preparation delay, which is why
		// idling 4 s later reaches the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("voice:" + served.length()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		put("{'pushType':'paidAnswer','voiceUrl':'/media/voice/answer_70001.wav','price':'20.0'}");
		ChatActivity chat = openChat();
		// Lets the activity finish loading and binding the message before its card is read.
		shadowOf(Looper.getMainLooper()).idle();
		final VoiceAnswerMsg card = (VoiceAnswerMsg) card((ListView) chat.findViewById(R.id.lv_chat), 0);
		final TextView msg = card.getMsgTV();
		assertEquals("患者付费后方可收听  20元", msg.getText().toString());

		card.performClick();
		// runOneTask runs only the first queued task, so the loading text can be seen before the
		// background download reports back.
		shadowOf(Looper.getMainLooper()).runOneTask(); // the download has not reported yet
		assertEquals("正在加载语音文件", msg.getText().toString());
		// The download runs on another thread, so this waits in real time until playback starts.
		waitFor(() -> "播放中".equals(msg.getText().toString()));
		File audio = new File(FileUtil.getFileDirPathByType("audio"), "answer_70001.wav");
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(served.toPath()), Files.readAllBytes(audio.toPath())));
		// The voice URL in the message is only a path, so the host here shows which server the app
		// resolves it against.
		assertEquals("media.example", gateway.requests("/media/voice/answer_70001.wav").get(0).host);
		assertEquals(R.drawable.icon_tingzhi, shadowOf(card.getPlayIV().getDrawable()).getCreatedFromResId());

		// Four seconds passes the 3000 ms duration, so the completion callback runs and resets the
		// text and icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // played to the end
		assertEquals("点击重新播放", msg.getText().toString());
		assertEquals(R.drawable.icon_bofang_touming, shadowOf(card.getPlayIV().getDrawable()).getCreatedFromResId());

		card.performClick(); // plays the saved file again, a tap while playing stops it
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("播放中", msg.getText().toString());
		card.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("点击重新播放", msg.getText().toString());
		// A single request overall shows that the replay used the saved file instead of
		// downloading it again.
		assertEquals(1, gateway.requests("/media/voice/answer_70001.wav").size());
	}

	/** The IM server puts a custom message from d20001 into the chat with p10001. */
	private void put(String ext) throws Exception {
		// Single quotes become double quotes so the table's JSON can be written without escaping.
		// The ext is stored as UTF-8 bytes, which the card code decodes.
		TIMCustomElem e = new TIMCustomElem();
		e.setExt(ext.replace('\'', '"').getBytes("UTF-8"));
		// The desc is what the last CARDS row, whose ext is empty, expects to see.
		e.setDesc("[新消息]");
		TIMManagerExt.getInstance().getConversation(TIMConversationType.C2C, "d20001").putMessage("d20001", 1700000000, e);
	}

	/** As ChatListFragment.goToChat starts it. */
	private ChatActivity openChat() {
		Intent i = new Intent("com.cyvonor.patient.activity.chat").putExtra("userId", "d20001");
		return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
	}

	private View card(ListView lv, int position) {
		// A null convertView makes the adapter inflate a fresh row, whose tag holds the
		// ViewHolder.
		View row = lv.getAdapter().getView(position, null, lv);
		return ((ChatAdapter.ViewHolder) row.getTag()).leftMessage.getChildAt(0);
	}

	/**
	 * Collects text depth-first, putting "|" after each TextView's text. A layout holding
	 * TextViews "A" and "B" gives "A|B|". A TextView subclass is read as a TextView and its
	 * children are not visited, and a view that is neither gives "".
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
