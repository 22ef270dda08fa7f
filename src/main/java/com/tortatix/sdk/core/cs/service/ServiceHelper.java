/*
 * Front end for the CustomerService service. Its static helpers start the service with an "action"
 * extra: 0 to launch, 1 to send a record, 2 to clear history. bindResultReceiver passes the
 * service a ResultReceiver whose callbacks run on the main thread. Those callbacks update the
 * shared record list and fan events out to registered listeners. The singleton also holds the
 * status, service info and session used to stamp new records.
 */
package com.tortatix.sdk.core.cs.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.tortatix.sdk.core.cs.bean.Record;
import com.tortatix.sdk.core.cs.bean.ServiceInfo;
import com.tortatix.sdk.core.cs.bean.SessionInfo;
import com.tortatix.sdk.core.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ServiceHelper {
    /**
     * The instance is built during class initialisation, so the first use of this class must
     * happen on the main thread. Otherwise the constructor's exception surfaces as
     * ExceptionInInitializerError.
     */
    private static final ServiceHelper instance = new ServiceHelper();
    private ResultReceiver             resultReceiver;
    private ServiceStatus               status = new ServiceStatus();
    private ServiceInfo                 serviceInfo;
    private SessionInfo                 session;
    /**
     * The list is changed by ResultHandler on the main thread and replaced by setRecords.
     */
    private ArrayList<Record>           records = new ArrayList<Record>();

    /**
     * The set ignores duplicate listeners and is guarded by the instance lock in add, remove and
     * the notify methods.
     */
    private HashSet<Listener> listeners = new HashSet<Listener>();

    private ServiceHelper() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ServiceHelper must be called from UI thread");
        }
        // new Handler() binds to the current looper, which the check above guarantees is the main
        // one, so onReceiveResult runs there.
        resultReceiver = new ResultHandler(new Handler());
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, CustomerService.class);
        intent.putExtra("action", 0);
        context.startService(intent);
    }

    public static void sendRecord(Context context, Record record) {
        Intent intent = new Intent(context, CustomerService.class);
        intent.putExtra("action", 1);
        // The service sends the record, and the outcome comes back as result code 2 or 3.
        intent.putExtra("record", record);
        context.startService(intent);
    }

    public static ServiceHelper getInstance() {
        return instance;
    }

    public static void clearHistory(Context context) {
        Intent intent = new Intent(context, CustomerService.class);
        intent.putExtra("action", 2);
        context.startService(intent);
    }

    /**
     * A single lock guards the code and the message so that a reader never sees one without the
     * other.
     */
    public final class ServiceStatus {
        private int statusCode = 0;
        private String message;

        public synchronized int getStatusCode() {
        	return statusCode;
        }
        
        synchronized void setStatus(int status, String message) {
        	this.statusCode = status;
        	this.message = message;
        }
        
        public synchronized String getMessage() {
        	return message;
        }
    }

    public interface Listener {
        public void onReset();
        public void onMessage(String message);
        public void onRecordUpdated(Record record);
        public void onRecordFailed(Record record);
    }

    /**
     * A listener must not add or remove listeners from inside a callback, because changing the set
     * while this iterator is live throws ConcurrentModificationException.
     */
    private synchronized void notifyReset() {
        Iterator<Listener> it = listeners.iterator();
        while(it.hasNext()) {
            it.next().onReset();
        }
    }

    private synchronized void notifyRecordUpdated(Record record) {
        Iterator<Listener> it = listeners.iterator();
        while(it.hasNext()) {
            it.next().onRecordUpdated(record);
        }
    }

    private synchronized void notifyMessage(String message) {
        Iterator<Listener> it = listeners.iterator();
        while(it.hasNext()) {
            it.next().onMessage(message);
        }
    }

    private final class ResultHandler extends ResultReceiver {
        public ResultHandler(Handler handler) {
            super(handler);
        }

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
            case 0:
            	notifyReset();
                break;
            case 1:
            	String message = resultData.getString("message");
                // For an empty message createRecord returns null, and that null is what gets
                // added.
                records.add(createRecord(false, message, Record.State.received));
                notifyMessage(message);
                break;
            case 2:
            	Record rcdOK = resultData.getParcelable("record");
                // Only the first record equal to the one returned is updated, and listeners are
                // notified even if none matched.
                for (Record rcd : records) {
                	if (rcd.equals(rcdOK)) {
                		rcd.setState(Record.State.sendOk);
                		break;
                	}
                }
                notifyRecordUpdated(rcdOK);
                break;
            case 3:
            	Record rcdFailed = resultData.getParcelable("record");
                for (Record rcd : records) {
                	if (rcd.equals(rcdFailed)) {
                		rcd.setState(Record.State.sendFailed);
                		break;
                	}
                }
                // Failed records are reported to listeners here directly rather than through a
                // notify method.
                Iterator<Listener> it = listeners.iterator();
                while(it.hasNext()) {
                    it.next().onRecordFailed(rcdFailed);
                }
                break;
            default:
            }
        }
    }
    
    /**
     * The application context is used so that the started service does not hold the caller's
     * context.
     */
    public final void bindResultReceiver(Context context) {
    	Intent intent = new Intent(context.getApplicationContext(), CustomerService.class);
    	intent.putExtra("resultReceiver", resultReceiver);
    	context.startService(intent);
    }
    
    /**
     * Returns null for null or empty content. A missing service info or session leaves the
     * matching id as an empty string.
     */
    public final Record createRecord(boolean outbound, String content, Record.State state) {
    	Record record = null;
    	if (!TextUtils.isEmpty(content)) {
    		record = new Record();
    		record.setServiceId(null == serviceInfo ? "" : serviceInfo.getServiceId());
    		record.setRoleId(null == session ? "" : session.getRoleId());
    		record.setOutbound(outbound);
    		record.setDate(Util.getCurrentDate());
    		record.setTime(Util.getCurrentTime());
    		record.setContent(content);
    		record.setType(0);
    		record.setState(state);
    	}
    	return record;
    }

    public final synchronized ServiceStatus getStatus() {
        return status;
    }

    /**
     * For example, status 6 counts as both active and pending, while 0, 3, 7 and 10 are inactive.
     * Each getStatusCode call takes the lock on its own.
     */
    public final boolean isActive() {
        return status.getStatusCode() != 0
                && status.getStatusCode() != 3
                && status.getStatusCode() != 7
                && status.getStatusCode() != 10;
    }

    public final boolean isPending() {
        return status.getStatusCode() == 6;
    }

    public final void setServiceInfo(ServiceInfo serviceInfo) {
    	this.serviceInfo = serviceInfo;
    }

    public final void setSession(SessionInfo session) {
    	this.session = session;
    }

    public final ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public final SessionInfo getSession() {
        return session;
    }

    /**
     * Returns the list object held here, so callers see and change the live records.
     */
    public final ArrayList<Record> getRecords() {
    	return records;
    }
    
    /**
     * A null list leaves the records empty.
     */
    public final void setRecords(List<Record> recordList) {
    	records.clear();
    	if (null != recordList) {
    		records.addAll(recordList);
    	}
    }

    public final synchronized void setStatus(int statusCode, String msg) {
    	status.setStatus(statusCode, msg);
    }

    public final synchronized void removeListener(Listener l) {
        listeners.remove(l);
    }

    public final synchronized void addListener(Listener l) {
        listeners.add(l);
    }

}
