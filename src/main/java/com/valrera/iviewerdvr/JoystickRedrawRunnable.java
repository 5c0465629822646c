package com.valrera.iviewerdvr;

/**
 * Started by CHMJoystick.onDraw after the ring frame. After a short pause it redraws the joystick,
 * this time without the ring.
 */
class JoystickRedrawRunnable implements Runnable
{
	final CHMJoystick joystick;

	JoystickRedrawRunnable(CHMJoystick joystick)
	{
		this.joystick = joystick;
	}

	@Override
	public void run()
	{
		try
		{
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
		}
		joystick.postInvalidate();
	}
}
