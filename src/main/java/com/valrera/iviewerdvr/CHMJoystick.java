/*
 * A button that turns touches into joystick direction codes and publishes them on the topic "JOD1"
 * to subscribed listeners. On press, onTouchEvent stores the touch point, sets pendingDraw and
 * asks for a redraw. onDraw then paints a red ring over the button once and starts a
 * JoystickRedrawRunnable thread. The view is split into a 3x3 grid to choose the direction. All
 * listener-list access goes through synchronized methods.
 */
package com.valrera.iviewerdvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.event.Subscription;

public class CHMJoystick extends ImageButton implements Source
{
	/**
	 * Holds Subscription objects, one per addListener call, and duplicates are allowed.
	 */
	protected ArrayList listeners = new ArrayList();
	Bitmap ringBitmap = null;
	/**
	 * Set on press and cleared by the next onDraw, so the ring is painted once per press.
	 */
	private boolean pendingDraw = false;
	/**
	 * Only ACTION_DOWN sets these, so the codes sent on release are worked out from the press
	 * point, not from where the finger lifts.
	 */
	private int touchX = 0;
	private int touchY = 0;

	public CHMJoystick(Context context)
	{
		super(context);

	}

	public CHMJoystick(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public CHMJoystick(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private final synchronized void clearListeners()
	{
		listeners.clear();
	}

	/**
	 * Runs under the object lock, so each listener's deliver runs on the caller's thread while
	 * other threads are blocked from adding or removing subscriptions.
	 */
	public final synchronized void notifyListeners(String topic, Object data)
	{
		Iterator receivers = listeners.iterator();
		while (receivers.hasNext())
		{
			try
			{
				// Filter by topic here
				Subscription receiver = (Subscription) receivers.next();
				if (receiver.matchesTopic(topic))
				{
					receiver.deliver(this, topic, data);
				}
			}
			catch (NoSuchElementException e)
			{
			}
		}
	}

	public final synchronized void addListener(Listener listener, String topic)
	{
		Subscription newSub = new Subscription(listener, topic);
		listeners.add(newSub);
	}

	/**
	 * ArrayList.remove drops the first element equal to a fresh Subscription, so this only removes
	 * something if Subscription equality compares listener and topic.
	 */
	public final synchronized void removeListener(Listener listener, String topic)
	{
		Subscription newSub = new Subscription(listener, topic);
		listeners.remove(newSub);
	}

	@Override
	protected void finalize()
	{
		clearListeners();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (pendingDraw)
		{
			pendingDraw = false;
			if (ringBitmap == null)
			{
				ringBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ring_red);
			}
			// The ring is a square one sixth of the width, centred on the touch point. For width
			// 600 and a touch at (300, 300), the square is 100 px and the target is Rect(250, 250,
			// 350, 350).
			int rectSize = getWidth() / 6;
			int offset = rectSize / 2;
			canvas.drawBitmap(ringBitmap, new Rect(0, 0, ringBitmap.getWidth(), ringBitmap.getHeight()), new Rect(touchX - offset, touchY - offset, touchX + rectSize - offset, touchY + rectSize - offset), null);
			new Thread(new JoystickRedrawRunnable(this)).start();

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int rx = 0;
		int ry = 0;
		int width = getWidth();
		int height = getHeight();

		// Grid boundaries use integer thirds and strict comparisons. With width 300, leftCell is
		// 100 and rightCell is 200, so x = 100 or 200 still counts as the middle column.
		int leftCell = width / 3;
		int rightCell = width / 3 * 2;
		int upperCell = height / 3;
		int bottomCell = height / 3 * 2;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchX = (int) event.getX();
			touchY = (int) event.getY();
			pendingDraw = true;
			postInvalidate();
		}

		if (touchX < leftCell)
		{
			rx = -1;
		}
		else if (touchX > rightCell)
		{
			rx = 1;
		}
		if (touchY < upperCell)
		{
			ry = -1;
		}
		else if (touchY > bottomCell)
		{
			ry = 1;
		}
		// data[0] holds the direction, where ry -1 is the top row: 0 top, 1 bottom, 2 left, 3
		// right, 4 top-left, 5 top-right, 6 bottom-left, 7 bottom-right, 8 centre. data[1] is 1 on
		// press and 0 on release.
		byte[] data = new byte[2];
		if (rx == 1)
		{
			if (ry == 1)
				data[0] = 7;
			else if (ry == -1)
				data[0] = 5;
			else
				data[0] = 3;
		}
		else if (rx == -1)
		{
			if (ry == 1)
				data[0] = 6;
			else if (ry == -1)
				data[0] = 4;
			else
				data[0] = 2;
		}
		else
		{
			if (ry == 1)
				data[0] = 1;
			else if (ry == -1)
				data[0] = 0;
			else
				data[0] = 8;
		}
		// Only press, release and cancel notify; ACTION_MOVE and other actions send nothing.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			data[1] = 1;
			notifyListeners("JOD1", data);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			data[1] = 0;
			notifyListeners("JOD1", data);
			break;
		}

		return super.onTouchEvent(event);
	}

}
