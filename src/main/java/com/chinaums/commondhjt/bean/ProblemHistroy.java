/*
 * Holds one problem report: its waybill id, send status, free-text note and chosen problem type.
 */
package com.chinaums.commondhjt.bean;

import com.chinaums.commondhjt.DataBase.ProblemHistroyDao;

/**
 * 问题件上报记录
 */
public class ProblemHistroy {
	public String itemid;
	public ProblemHistroyDao.Status status;
	public String memo;
	public ProblemType type;
}
