/*
 * Pairs an integer command id, such as PLAY, with an untyped payload object.
 */
package com.bridalio.core;

public class Command {
	public int id;
	public Object data;
	public static final int PLAY = 0;
	public Command(int id,Object data){
		this.id = id;
		this.data = data;
	}
}
