/*
 * Checked exception whose fixed message asks the caller to initialize the context first.
 */
package com.chinaums.commondhjt.Exception;

/**
 * context为空（未初始化）时抛出
 */
public class ContextNullException extends java.lang.Exception {

	public ContextNullException() {
		super("context为空，请先初始化");
	}
}
