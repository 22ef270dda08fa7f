/*
 * Android service that drives the support chat through intents that carry an int "action": 0
 * queues for an agent through QueueTask and, on success, creates or reuses a ChatClient and starts
 * it; 1 sends a Record through ChatClient.SendTask; 2 cancels the work and stops the service.
 * Replies go to the caller through the ResultReceiver taken from the latest intent that carried
 * one, using code 0 for status text or a finished connection, 1 for an incoming message, 2 for a
 * sent record and 3 for a failed one. The ServiceHelper singleton holds the status, session and
 * ServiceInfo shared with ChatClient.
 */
package com.tortatix.sdk.core.cs.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import com.tortatix.sdk.core.cs.bean.Record;
import com.tortatix.sdk.core.cs.bean.ServiceInfo;
import com.tortatix.sdk.core.db.RecordDao;

public class CustomerService extends Service {

	/**
	 * Created on the first successful queue result and reused for later ones.
	 */
	ChatClient chatClient;

	Handler handler;

	/**
	 * Replaced only by intents that carry "resultReceiver"; every reply path uses it without a
	 * null check, so the first intent must carry one.
	 */
	ResultReceiver replyReceiver;

	QueueTask currentTask;

	private Context appContext;

	/**
	 * Result code 0, with the text under the "msg" key.
	 */
	final void sendMessageToClient(final String message) {
		final Bundle data = new Bundle();
		data.putString("msg", message);
		replyReceiver.send(0, data);
	}

	/**
	 * Looks up the string by name at run time; an unknown name gives id 0, and getString then
	 * throws Resources.NotFoundException.
	 */
	private String getStringResource(final String name) {
		Resources resources = appContext.getResources();
		return resources.getString(resources.getIdentifier(name, "string", appContext.getPackageName()));
	}

	/**
	 * Closes the queue task's streams before cancel(true) interrupts it, then stops the chat
	 * client; chatClient keeps its reference after stop.
	 */
	private void cancelTasks() {

		if (currentTask != null && !currentTask.isCancelled()) {
			currentTask.closeStreams();
			currentTask.cancel(true);
		}

		if (chatClient != null) {
			chatClient.stop();
		}
	}

	/**
	 * Carries no methods; all communication goes through intents and the ResultReceiver.
	 */
	public final class ServiceBinder extends Binder {}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}

	@Override
	public void onCreate() {
		appContext = getBaseContext();
		// Created in onCreate on the main thread, so posted runnables run on the main looper.
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		cancelTasks();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent == null) {
			// restarted after the process died: there is no action to take
			return super.onStartCommand(intent, flags, startId);
		}

		final ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
		if (resultReceiver != null) {
			replyReceiver = resultReceiver;
		}

		// A missing action gives -1, which matches no case, so nothing happens.
		final int action = intent.getIntExtra("action", -1);
		switch (action) {

			case 0: {
				ServiceHelper.getInstance().getStatus().setStatus(1, getStringResource("comm_str_queue"));
				sendMessageToClient(getStringResource("comm_str_queue"));

				QueueTask.QueueCallback callback = new QueueTask.QueueCallback() {
					@Override
					public void onResult(ServiceInfo serviceInfo) {
						// A null ServiceInfo means queueing failed, and status 3 is reported.
						if (serviceInfo != null) {
							ServiceHelper.getInstance().getStatus().setStatus(4, "连接成功，客服马上为您服务");
							ServiceHelper.getInstance().setServiceInfo(serviceInfo);

							sendMessageToClient("");

							// Only the first success builds the client; start() runs on every
							// success, each time with a new connection.
							if (chatClient == null) {
								chatClient = new ChatClient(CustomerService.this, ServiceHelper.getInstance().getSession(), new ChatClient.ChatCallback() {

									@Override
									public void onConnected() {
										replyReceiver.send(0, null);
									}

									@Override
									public void onStatusChanged(final String message) {
										// Off the main thread, for example in a Smack listener,
										// the reply is posted to handler; on the main thread it is
										// sent at once.
										if (Looper.myLooper() != Looper.getMainLooper()) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Bundle data = new Bundle();
													data.putString("message", message);
													replyReceiver.send(1, data);
												}
											});
										} else {
											Bundle data = new Bundle();
											data.putString("message", message);
											replyReceiver.send(1, data);
										}
									}

									@Override
									public void onMessageSent(final Record record) {
										// Only sent records are saved here, and they are saved
										// before the caller is told.
										RecordDao.getInstance(CustomerService.this).saveRecord(record);
										if (Looper.myLooper() != Looper.getMainLooper()) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Bundle data = new Bundle();
													data.putParcelable("record", record);
													replyReceiver.send(2, data);
												}
											});
										} else {
											Bundle data = new Bundle();
											data.putParcelable("record", record);
											replyReceiver.send(2, data);
										}
									}

									@Override
									public void onMessageFailed(final Record record) {
										if (Looper.myLooper() != Looper.getMainLooper()) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Bundle data = new Bundle();
													data.putParcelable("record", record);
													replyReceiver.send(3, data);
												}
											});
										} else {
											Bundle data = new Bundle();
											data.putParcelable("record", record);
											replyReceiver.send(3, data);
										}
									}
								});
							}
							chatClient.start(ServiceHelper.getInstance().getServiceInfo());
						} else {
							ServiceHelper.getInstance().getStatus().setStatus(3, "连接失败了");
							sendMessageToClient("连接失败了");
						}
						// Cleared after the result so cancelTasks does not touch a finished task.
						currentTask = null;
					}

					@Override
					public void onProgress(String message) {
						ServiceHelper.getInstance().getStatus().setStatus(2, message);
						sendMessageToClient(message);
					};

				};

				currentTask = new QueueTask(ServiceHelper.getInstance().getSession(), callback);
				currentTask.execute();
				break;
			}

			case 1:
				final Record record = intent.getParcelableExtra("record");
				// The inner-class creation needs chatClient, so action 1 works only after an
				// action 0 has succeeded.
				chatClient.new SendTask(record).execute();
				break;

			case 2:
				// onDestroy calls cancelTasks again after stopSelf.
				cancelTasks();
				stopSelf();
				break;
		}

		// The default result lets the system restart the service with a null intent, which the
		// check at the top handles.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		return super.onUnbind(intent);
	}
}
