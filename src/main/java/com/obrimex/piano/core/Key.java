/*
 * A Rectangle tagged with a key number and a note state that starts as OFF. on, off and the
 * boolean constructor set the state, and isNoteOn compares it with Const.ON.
 */
package com.obrimex.piano.core;

public class Key extends Rectangle
{
	int noteState = Const.OFF;
	int kNum;
	
	public Key(int num)
	{
		super(0f,0f,0f,0f);
		kNum=num;
	}
	public Key(int x,int y,int w,int h,int num)
	{
		super(x,y,w,h);
		kNum=num;
	}
	public Key(int num, boolean state)
	{
		super(0f,0f,0f,0f);
		kNum = num;
		if (state)
    		on();
    	else
    		off();
		
	}
	public boolean isNoteOn()
	{
		return (noteState==Const.ON);
	}
	public void on()
	{
		setNoteState(Const.ON);
	}
	public void off()
	{
		setNoteState(Const.OFF);
	}
	public void setNoteState(int state)
	{
		noteState = state;
	}
	public int getKeyId()
	{
		return kNum;
	}
}
