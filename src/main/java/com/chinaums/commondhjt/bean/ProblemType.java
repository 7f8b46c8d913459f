/*
 * Plain holder for one problem type's code, info and type strings.
 */
package com.chinaums.commondhjt.bean;

/**
 * 问题件类型
 */
public class ProblemType {
	public String code;
	public String info;
	public String type;
}
