package me.clique.sdk.Log;

import java.util.ArrayList;

import me.clique.sdk.Clique;
import me.clique.sdk.WebServiceListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself on the default EventBus at construction, so each instance receives every
 * LogBase event, once each.
 */
public class LoggerSender {
	public LoggerSender(){
		EventBus.getDefault().register(this);
	}

	/**
	 * Runs on the main thread, so logList is only touched there.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LogBase event) {
		JSONObject logEntry = event.generateLogEntry();
		saveLog(logEntry);
		if(event instanceof LogSdkEvent.Raw){
			// send log immediatly
			flush();
		}
	}

	private ArrayList<JSONObject> logList = new ArrayList<JSONObject>();
	/**
	 * The threshold is checked after adding, so a batch holds 21 entries: the 21st triggers the
	 * send.
	 */
	private void saveLog(JSONObject logEntry) {
		logList.add(logEntry);
		if(logList.size() > 20){
			sendLogs();
		}
	}

	/**
	 * The list is emptied before the request runs, so entries from a failed request are lost and
	 * not retried. The batch goes out with the ApiClient of the latest init.
	 */
	private void sendLogs() {
		JSONArray jsonArray = getLogsJsonArray();
		Clique.apiClient().logging(jsonArray,new WebServiceListener<Boolean>() {
			@Override
			public void onResponse(Boolean object) {
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}
		});
	}

	private JSONArray getLogsJsonArray() {
		JSONArray jsonArray = new JSONArray();
		for(JSONObject logEntry :logList){
			jsonArray.put(logEntry);
		}
		logList.clear();
		return jsonArray;
	}

	/**
	 * Skips the request when the queue is empty.
	 */
	private void flush() {
		if(logList.size() > 0){
			sendLogs();
		}
	}
}
