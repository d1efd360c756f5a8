package qualavex.btcontrollerfull;

/**
 * Six titles map drawer positions 0 to 5 to categories 1 to 6. KEYCODETITLES has nine entries,
 * with All at index 8.
 */
public class Class_DownloadObject 
{
	//Download categories: drawer position p shows category p+1 of the web file list
	public static final String[] TITLES = { "Nintendo", "Sega", "Sony", "Arcade", "Keyboards", "Other" };
	
	//Key code categories 0..7 (R.array.aKeyCodeCategories), the last entry lists every key code
	public static final String[] KEYCODETITLES = { "Gamepad", "D-pad", "Letters", "Numbers", "Function keys", 
		"Editing", "Symbols", "System", "All" };
}
