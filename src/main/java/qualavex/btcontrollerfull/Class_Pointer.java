package qualavex.btcontrollerfull;

import java.util.ArrayList;

/**
 * Holds the key strings one pointer has pressed down, in the order they were added. Duplicates are
 * kept.
 */
public class Class_Pointer
{
	private ArrayList<String> lKeyCharList = new ArrayList<String>();
	
	public Class_Pointer()
	{
		
	}
	
	public Class_Pointer(String sKeyCharacter)
	{
		AddKeyDown(sKeyCharacter);
	}
	
	/**
	 * Add a keydown to this pointer
	 */
	public void AddKeyDown(String sKeyCharacter)
	{
		lKeyCharList.add(sKeyCharacter);
	}
	
	/**
	 * Returns a keycharacter string within this pointer, or "" if the position is out of range
	 */
	public String GetKeyDown(int iPosition)
	{
		if (iPosition < lKeyCharList.size())
		{
			return lKeyCharList.get(iPosition);
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Number of keydowns held by this pointer
	 */
	public int GetSize()
	{
		return lKeyCharList.size();
	}
	
	/**
	 * Remove a position from the keydown list
	 */
	public void ClearKeyDown(int j)
	{
		// A position at or past the end is ignored. A removal shifts every later entry down by
		// one.
		if (j < lKeyCharList.size())
		{
			lKeyCharList.remove(j);
		}
	}
}
