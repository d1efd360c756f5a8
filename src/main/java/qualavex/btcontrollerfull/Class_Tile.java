/*
 * Holds a keycode and a screen-space box converted from a layout authored for a reference screen
 * size. Example: reference 800×480 on a 1600×960 screen gives ratio 2, so xpos 100 becomes 200 and
 * xscale 1 becomes 2; width 2×50 = 100, giving LEFT 150 and RIGHT 250.
 */
package qualavex.btcontrollerfull;

public class Class_Tile 
{
	public int iKeycode = 0;
	
	public float fxpos = 0f;
	public float fypos = 0f;
	public float fxscale = 0f;
	public float fyscale = 0f;
	public float LEFT = 0f;
	public float RIGHT = 0f;
	public float TOP = 0f;
	public float BOTTOM = 0f;
	private int bmBaseHeight = 50;
	private int bmBaseWidth = 50;
	
	public Class_Tile(int _iKeycode, float _fxpos, float _fypos, float _fxscale, float _fyscale, float _xmlScreenWidth, float _xmlScreenHeight, int _screenWidth, int _screenHeight)
	{
		this.iKeycode = _iKeycode;
		
		// Float division: a zero reference size yields Infinity or NaN instead of throwing.
		float fRatioX = ((float)_screenWidth / _xmlScreenWidth);
		float fRatioY = ((float)_screenHeight / _xmlScreenHeight);
		
		this.fxpos = _fxpos * fRatioX;
		this.fypos = _fypos * fRatioY;
		
		this.fxscale = _fxscale * fRatioX;
		this.fyscale = _fyscale * fRatioY;
		
		this.TOP = fypos - ((fyscale * bmBaseHeight) / 2);
		this.BOTTOM = this.TOP + (fyscale * bmBaseHeight);
		this.LEFT = fxpos - ((fxscale * bmBaseWidth) / 2);
		this.RIGHT = this.LEFT + (fxscale * bmBaseWidth);
	}
}
