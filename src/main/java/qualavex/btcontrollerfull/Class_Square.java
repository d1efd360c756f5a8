/*
 * A bitmap square drawn centred on a point that can be hit-tested for moving or resizing. setScale
 * derives the drawn size from a 50×50 base and sets the bottom-right resize handle to a third of
 * that size. draw and handleActionDown both read those scaled fields, so a new scale takes effect
 * in both only after setScale. iColor doubles as a guard: setBitmap swaps the image only when the
 * colour changes. destroy recycles the bitmap and leaves the square with none.
 */
package qualavex.btcontrollerfull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

public class Class_Square 
{
	private Bitmap bitmap;
	public int iColor = Color.BLUE; 
	public boolean bCompleted = false;
	private int bmBaseHeight = 50;
	private int bmBaseWidth = 50;
	private int bmScaledHeight = bmBaseHeight;
	private int bmScaledWidth = bmBaseWidth;
	private float fScaleX = 1.0f;
	private float fScaleY = 1.0f;
	private int iKeyCode = -1; 
	private int iKeyPosition = 0;
	/**
	 * Until setScale runs, the handle equals the full 50×50 square, so every hit on an unscaled
	 * square returns 2 (resize).
	 */
	int iResizeX = bmScaledWidth;
	int iResizeY = bmScaledHeight;
	private boolean touched;
	private int iSquareCenter_X;
	private int iSquareCenter_Y;
	
	public Class_Square(Bitmap bitmap, int x, int y)
	{
		this.bitmap = bitmap;
		this.iSquareCenter_X = x; 
		this.iSquareCenter_Y = y;
	}
	
	public Bitmap getBitmap()
	{
		return this.bitmap;
	}
	
	public void setBitmap(Bitmap _bitmap, int _iColor)
	{
		//only set if changing, and the bitmap exists
		if (this.iColor != _iColor && _bitmap != null)
		{
			this.bitmap = _bitmap;
			this.iColor = _iColor;
		}
	}
	
	public void setCompleted(Bitmap bm)
	{
		this.setBitmap(bm, Color.GREEN);
		// Set even when setBitmap skipped the swap, for example when bm is null or the square is
		// already green.
		bCompleted = true;
	}
	
	public void setKeyCode(int iKey, int _iKeyPosition)
	{
		iKeyCode = iKey;
		iKeyPosition = _iKeyPosition;
	}
	
	public void setKeyCode(int[] iKeyAndPos)
	{
		// Expects {keycode, position}; a shorter array is only logged and leaves both values
		// unchanged.
		if (iKeyAndPos.length > 1)
		{
			iKeyCode = iKeyAndPos[0];
			iKeyPosition = iKeyAndPos[1];
		}
		else
		{
			Log.e("setKeyCodeAndPos", "iKeyAndPos Length: " + iKeyAndPos.length);
		}
	}
	
	public int getKeyCode()
	{
		return this.iKeyCode;
	}
	
	public int getKeyCodePosition()
	{
		return this.iKeyPosition;
	}
	
	public int getX() 
	{
		return this.iSquareCenter_X;
	}

	public void setX(int x) 
	{
		this.iSquareCenter_X = x;
	}

	public int getY() 
	{
		return this.iSquareCenter_Y;
	}

	public void setY(int y) 
	{
		this.iSquareCenter_Y = y;
	}
	
	public boolean isTouched() 
	{
		return this.touched;
	}

	public void setTouched(boolean touched) 
	{
		this.touched = touched;
	}
	
	public float getScaleX()
	{
		return this.fScaleX;
	}
	
	public float getScaleY()
	{
		return this.fScaleY;
	}
	
	public void setScale(float _fScaleX, float _fScaleY)
	{
		this.fScaleX = _fScaleX;
		this.fScaleY = _fScaleY;
		// Example: scale 1.5 by 0.8 gives a 75×40 square with a 25×13 handle (40 / 3 truncates to
		// 13).
		this.bmScaledWidth = (int)(bmBaseWidth * fScaleX);
		this.bmScaledHeight = (int)(bmBaseHeight * fScaleY);
		this.iResizeX = bmScaledWidth / 3;
		this.iResizeY = bmScaledHeight / 3;
	}
	
	public void draw(Canvas canvas)
	{
		Rect rdst = new Rect();
		// Builds the target rectangle around the centre: centre (100, 200) at size 50 gives left
		// 75, right 125, top 175, bottom 225; the null source rect draws the whole bitmap
		// stretched into it.
		rdst.top = iSquareCenter_Y - (bmScaledHeight / 2);
		rdst.bottom = rdst.top + bmScaledHeight;
		rdst.left = iSquareCenter_X - (bmScaledWidth / 2);
		rdst.right = rdst.left + bmScaledWidth;
		canvas.drawBitmap(bitmap, null, rdst, null);
	}
	
	/**
	 * returns 0 = not touched
	 * returns 1 = move
	 * returns 2 = resize
	 */
	public int handleActionDown(int eventX, int eventY)
	{
		// Both bounds are inclusive and use the scaled size set by setScale.
		if (eventX >= (iSquareCenter_X - (bmScaledWidth / 2)) && eventX <= (iSquareCenter_X + (bmScaledWidth / 2)))
		{
			if (eventY >= (iSquareCenter_Y - (bmScaledHeight / 2)) && eventY <= (iSquareCenter_Y + (bmScaledHeight / 2)))
			{
				setTouched(true);
				// Resize when the touch falls in the bottom-right corner of iResizeX by iResizeY;
				// for a 75×40 square at (100, 200), that is x 112 to 137 and y 207 to 220.
				// Anywhere else inside the square means move.
				if (eventX >= (iSquareCenter_X + (bmScaledWidth / 2)) - iResizeX
					&& eventX <= (iSquareCenter_X + (bmScaledWidth / 2))
					&& eventY >= (iSquareCenter_Y + (bmScaledHeight / 2)) - iResizeY
					&& eventY <= (iSquareCenter_Y + (bmScaledHeight / 2))
					)
				{
					//resize
					return 2;
				}
				else
				{
					//move
					return 1;
				}
			}
			else
			{
				setTouched(false);
			}
		}
		else
		{
			setTouched(false);
		}
		
		// Misses return 0 after clearing the touched flag.
		return 0;
	}
	
	public void destroy()
	{
		if (bitmap != null)
		{
			// recycle frees the pixel memory; nulling the field makes a second destroy call do
			// nothing.
			bitmap.recycle();
			bitmap = null;
		}
	}
}
