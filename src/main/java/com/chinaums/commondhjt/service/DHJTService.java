/*
 * Runs its work on the main thread each time it is started: it calls cleanAll() on a new
 * PerferctDao, stops itself with that startId, and refuses binding.
 */
package com.chinaums.commondhjt.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.chinaums.commondhjt.DataBase.PerferctDao;

/**
 * 登录已过期（不在同一天）时启动，清除本地交易记录后自行停止
 */
public class DHJTService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new PerferctDao(this).cleanAll();
		// Stopping by startId ends the service only if no later start has arrived, and
		// START_NOT_STICKY keeps the system from restarting it after a kill.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
