/*
 * Handles push SDK callbacks and turns each result into a log line. When a notification is
 * displayed without a click, its fields are copied into an XGNotification, stamped with the
 * current local time and handed to the save method of the NotificationService for the context.
 * Register, unregister, set-tag and delete-tag results become success or failure text carrying the
 * error code. Clicked and pass-through messages also parse their custom content as JSON and log
 * the value stored under "key". The callbacks share no state other than the LogTag constant.
 */
package com.zalvafen.ahgbjyv2.receiver;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 信鸽推送自定义Receiver
 * ClassName: MessageReceiver
 */

public class MessageReceiver extends XGPushBaseReceiver {

	/**
	 * Tag used by every Log.d call in this receiver.
	 */
	public static final String LogTag = "TPushReceiver";

	/**
	 * 展示通知结果回调
	 * 当收到通知且没有点击，直接展示的时候触发回调
	 * @param context 上下文
	 * @param showedResult 通知的内容
	 */
	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult) {
		// Both arguments are dereferenced below, so a null from the SDK drops the event before
		// anything is saved.
		if (context == null || showedResult == null) {
			return;
		}
		XGNotification notification = new XGNotification();
		notification.setMsg_id(showedResult.getMsgId());
		notification.setTitle(showedResult.getTitle());
		notification.setContent(showedResult.getContent());
		notification.setNotificationActionType(showedResult.getNotificationActionType());
		notification.setActivity(showedResult.getActivity());
		// A formatter is built on each call, and the stamp is the device time when the callback
		// runs in the default time zone, not when the push was sent.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		String date = formatter.format(calendar.getTime());
		notification.setUpdate_time(date);
		// The service is looked up from the context on every call instead of being held in a
		// field.
		NotificationService service = NotificationService.getInstance(context);
		service.save(notification);
	}

	/**
	 * 反注册回调
	 * @param context 上下文
	 * @param errorCode 错误码
	 */
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		// Only the SDK's SUCCESS constant counts as success, and any other code is appended to the
		// failure text.
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	/**
	 * 设置标签回调
	 * @param context 上下文
	 * @param errorCode 错误码
	 * @param tagName 标签
	 */
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            // tagName is wrapped in literal quote characters, so a null tag appears as the word
            // null inside them.
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);
	}

	/**
	 * 删除标签回调
	 * @param context context
	 * @param errorCode 错误码
	 * @param tagName 标签
	 */
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);
	}

	/**
	 * 通知被点击的回调
	 * @param context 上下文
	 * @param clickedResult 推送透传消息
	 */
	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult) {

		if(context == null || clickedResult == null){
			return ;
		}
		String text ="";
		// Only the clicked and deleted action types set the text, so any other action type leaves
		// it empty, and the empty text is still logged.
		if (clickedResult.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
			// 通知在通知栏被点击
			text = "通知被打开 :" + clickedResult;
		} else if (clickedResult.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
			// 通知被清除
			text = "通知被清除 :" + clickedResult;
		}

		// 获取自定义key-value
		String customContent = clickedResult.getCustomContent();
		// Null or empty custom content skips JSON parsing entirely.
		if (customContent != null && customContent.length() != 0) {
			try {
				// A malformed string throws JSONException, which is printed and swallowed, so the
				// status text below is still logged.
				JSONObject obj = JSONObject.parseObject(customContent);
				// Only the "key" entry is read, and any other custom fields are ignored.
				if (obj.containsKey("key")) {
					String value = obj.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d(LogTag, text);
		show(context, text);
	}

	/**
	 * 注册结果回调
	 * @param context
	 * @param errorCode 错误码
	 * @param registerResult 注册XGPushRegisterResult
	 */
	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult) {
		// registerResult is concatenated into the text on both branches, so a null result returns
		// early.
		if (context == null || registerResult == null) {
			return;
		}
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = registerResult + "注册成功";
			// 在这里拿token
			registerResult.getToken();
		} else {
			text = registerResult + "注册失败，错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	/**
	 * 消息透传的回调
	 * @param context
	 * @param message 透传的消息
	 */
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// The full toString form of the message goes into the text before the custom content is
		// examined.
		String text = "收到消息:" + message.toString();
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Same custom-content handling as the clicked callback: only "key" is logged, and parse
		// errors are printed and swallowed.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = JSONObject.parseObject(customContent);
				if (obj.containsKey("key")) {
					String value = obj.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		Log.d(LogTag, text);
		show(context, text);
	}

	private void show(Context context, String text) {
	}

}
