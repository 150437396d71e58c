/*
 * Marks which visible conversation rows have a local chat record: the identifies for the given row
 * range are read on the calling thread, one background thread queries FinalDb for matching ChatVO
 * rows, and the answers are posted to the main thread, stored in chatStatus and shown by redrawing
 * the list. Each batch carries the generation it started in; cancelAllTask moves the generation
 * on, so older batches stop and their posts are dropped.
 */
package com.cyvonor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.patient.listener.FinalDbUpdateListener;
import com.tencent.qcloud.timchat.model.Conversation;

import net.tsz.afinal.FinalDb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 会话列表中可见行的会话状态标记 (本地有会话记录时显示 iv_chat_tag) */
public class ChatStatusLoader {

	private static ChatStatusLoader instance;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// bumped by cancelAllTask(); tasks of an older generation do nothing
	private volatile int generation;
	// identify -> has a local chat record; read and written on the main thread
	private final Map<String, Boolean> chatStatus = new HashMap<String, Boolean>();
	private String statusAccount;

	public static synchronized ChatStatusLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ChatStatusLoader();
		}
		return instance;
	}

	/** 查询 [start, end] 行的会话记录并设置标记 */
	public void loadTagImageViewInListView(int start, int end, final List<Conversation> conversations,
			String accountNo, final ListView listView, Map<String, Doctor> doctorMap) {
		// The range is clamped to the list: start -2, end 10 with 5 conversations queries rows 0
		// to 4; a start past the end returns at once.
		final int from = Math.max(start, 0);
		int to = Math.min(end, conversations.size() - 1);
		if (from > to) return;
		if (!accountNo.equals(statusAccount)) { // another login: its statuses only
			chatStatus.clear();
			statusAccount = accountNo;
		}
		// Read before handing off, so the worker never touches the conversations list.
		final String[] identifies = new String[to - from + 1];
		for (int i = 0; i < identifies.length; i++) {
			identifies[i] = conversations.get(from + i).getIdentify();
		}
		final String account = escape(accountNo);
		final int gen = generation;
		// opened per call: the singleton outlives the context it was first asked with
		final FinalDb finalDb = FinalDb.create(listView.getContext(), "ananjiayouhaoyi_forpatient.db", true, 4,
				new FinalDbUpdateListener());
		// The single-thread executor runs batches one at a time in request order.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean[] hasChat = new boolean[identifies.length];
				for (int i = 0; i < identifies.length; i++) {
					if (gen != generation) return;
					String id = escape(identifies[i]);
					// Identifies and account are quote-doubled by escape, so a ' inside a value
					// stays inside its literal.
					List<ChatVO> chats = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + account
							+ "' and (fromAccountNo='" + id + "' or toAccountNo='" + id + "')");
					hasChat[i] = chats != null && !chats.isEmpty();
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (gen != generation) return;
						for (int i = 0; i < hasChat.length; i++) {
							chatStatus.put(identifies[i], hasChat[i]);
						}
						// the adapter shows each row's tag from chatStatus
						listView.invalidateViews();
					}
				});
			}
		});
	}

	/** 已查到本地会话记录 */
	public boolean hasChat(String identify) {
		return Boolean.TRUE.equals(chatStatus.get(identify));
	}

	/** 取消未完成的查询 */
	public void cancelAllTask() {
		generation++;
		// Clears only this loader's handler, dropping results already posted but not yet run.
		mainHandler.removeCallbacksAndMessages(null);
	}

	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
