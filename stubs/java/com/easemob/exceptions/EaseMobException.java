/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.exceptions;

/** A chat call that the "server" refuses, e.g. when nobody is signed in or a group does not exist. */
public class EaseMobException extends Exception {
	public EaseMobException(String message) {
		super(message);
	}
}
