package com.synerex.cyrenex.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs ITask.executeTask off the main thread and hands its result to onComplete on the main
 * thread (not after cancel). With setRunImmediately(true) the task starts at once on its own
 * thread; otherwise it waits its turn on one shared thread. configProcessDialog shows a progress
 * dialog while it runs.
 */
public class AsyncTask {
    public interface ITask {
        Object executeTask(Object param);
    }

    public interface setOnCompeteTask {
        void onComplete(int command, Activity controller, Object result);
    }

    public interface setOnPreExecute {
        void onPreExucute(Object pram);
    }

    public interface setOnCancelListener {
        void onCancelListener(Object param);
    }

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private boolean runImmediately;
    private setOnCompeteTask onComplete;
    private setOnPreExecute onPreExecute;
    private setOnCancelListener onCancel;
    private boolean showDialog, cancelable, cancelOnTouchOutside;
    private int dialogStyle;
    private String dialogMessage;
    private ProgressDialog dialog;
    private Object param;
    private volatile Thread worker;
    private volatile boolean cancelled;
    private boolean complete;

    public AsyncTask(Context context) {
        this.context = context;
    }

    public void setRunImmediately(boolean runImmediately) {
        this.runImmediately = runImmediately;
    }

    public void setOnCompleteTaskListener(setOnCompeteTask listener) {
        this.onComplete = listener;
    }

    public void setOnPreExcute(setOnPreExecute listener) {
        this.onPreExecute = listener;
    }

    public void setOnCancelListener(setOnCancelListener listener) {
        this.onCancel = listener;
    }

    /** style: ProgressDialog style (0 spinner); the dialog shows only if show is true. */
    public void configProcessDialog(int style, boolean cancelable, boolean show, boolean cancelOnTouchOutside, String message) {
        this.dialogStyle = style;
        this.cancelable = cancelable;
        this.showDialog = show;
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        this.dialogMessage = message;
    }

    public void start(final Object param, final ITask task) {
        this.param = param;
        if (onPreExecute != null) onPreExecute.onPreExucute(param);
        if (showDialog && context instanceof Activity) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(dialogStyle);
            dialog.setMessage(dialogMessage);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    cancel(true);
                }
            });
            dialog.show();
        }
        Executor executor = runImmediately ? POOL : SERIAL;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) return;
                worker = Thread.currentThread();
                final Object result = task.executeTask(param);
                worker = null;
                Thread.interrupted();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        complete = true;
                        dismissDialog();
                        if (!cancelled && onComplete != null) {
                            onComplete.onComplete(0, context instanceof Activity ? (Activity) context : null, result);
                        }
                    }
                });
            }
        });
    }

    public void cancel(boolean mayInterruptIfRunning) {
        if (cancelled || complete) return;
        cancelled = true;
        Thread t = worker;
        if (mayInterruptIfRunning && t != null) t.interrupt();
        dismissDialog();
        if (onCancel != null) onCancel.onCancelListener(param);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isComplete() {
        return complete;
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }
}
