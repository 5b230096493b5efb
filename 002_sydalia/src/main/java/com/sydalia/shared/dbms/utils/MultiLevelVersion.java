package com.sydalia.shared.dbms.utils;

/**
 * Class for multi-level versions.
 */

public class MultiLevelVersion {
	/**
	 * Holds one int per dot-separated part, in order from most significant to least significant.
	 */
	private int[] levels;
	
	/**
	 * Creates a version from the string representation.
	 * For example, a "09.51.125.2" is turned into the array
	 * of {9, 51, 125, 2}.
	 */
	
	public MultiLevelVersion(String inputVersion) throws InvalidVersionException {
		// Set up some counters.
		int currentChar = 0;
		int currentLevelNumber = 0;
		
		// Find out how many levels there are. Place as many count increases as there
		//  are dots + 1.
		
		// Start with 1 so it works for counts with no dots as well.
	
		int levelsNumber = 1;
		String currentLevel = null;
		
		// Loop through the version string looking for dots.
		while (inputVersion.indexOf('.', currentChar) != -1) {
			// Dot found, increase level count and look further. 
			levelsNumber++;
			// Counts the dots. A version with k dots has k+1 levels, so "9.51" gives 2.
			currentChar = inputVersion.indexOf('.', currentChar) + 1;
		}
		
		// Initialize the array of levels.
		levels = new int[levelsNumber];
		currentChar = 0;
		
		// Loop through the version string again, filling the array with the integer
		//  values of the version levels.
			
		while (inputVersion.indexOf('.', currentChar) != -1) {
			
			// Dot found...
			
			try {
				// Get the part from the current character to the dot and parse
				//  it and store it in the levels array.
				currentLevel = inputVersion.substring(currentChar, 
				        inputVersion.indexOf('.', currentChar));	
				// Parts must fit in an int with no blanks. An empty part, as in "9..1" or a
				// trailing dot, throws InvalidVersionException because parseInt("") fails. Leading
				// zeros are dropped, so "09" becomes 9.
				levels[currentLevelNumber] = Integer.parseInt(currentLevel);
				
				// Increment the current level index.
				currentLevelNumber++;
				
				// Increment the current char to just past the found dot.
				currentChar = inputVersion.indexOf('.', currentChar) + 1;
				
			} catch (NumberFormatException e) {
				throw new InvalidVersionException("The version \""+ inputVersion + "\" includes a non-numeric part \""+ currentLevel +"\"");
			}
		}
		
		try {
			// Get the part from the current character to the end and parse
			//  it and store it in the levels array.
			currentLevel = inputVersion.substring(currentChar, inputVersion.length());
			// The text after the last dot, or the whole string when there is no dot, fills the
			// final slot.
			levels[currentLevelNumber] = Integer.parseInt(currentLevel);
		} catch (NumberFormatException e) {
			throw new InvalidVersionException("The version \""+ inputVersion + "\" includes a non-numeric part \""+ currentLevel +"\"");
		}	
	}
	
	/**
	 * Returns the number of levels in this object.
	 */
	
	public int getLevelsNumber() {
		return levels.length;
	}
	
	/**
	 * Returns the level specified by the passed in index.
	 */
	
	public int getLevel(int index) {
		return levels[index];
	}
	

	
	/**
	 * Compares this version with the passed in version and returns the appropriate result.
	 * Return values are interpreted as follows:
	 * -1 represents that this version is lower.
	 *  0 represents equivalence.
	 *  1 represents that this version is greater.
	 * 
	 * The param can't be null.
	 */
	
	public int compareTo(MultiLevelVersion toVersion) {
		int currentLevelNumber = 0;
		while (currentLevelNumber < getLevelsNumber() && currentLevelNumber < toVersion.getLevelsNumber()) {
			if (getLevel(currentLevelNumber) < toVersion.getLevel(currentLevelNumber))
				return -1;
			else if (getLevel(currentLevelNumber) > toVersion.getLevel(currentLevelNumber))
				return 1;
			currentLevelNumber++;
		}
		
		if (getLevelsNumber() < toVersion.getLevelsNumber()) {
			for (int i = currentLevelNumber; i < toVersion.getLevelsNumber(); i++)
				if (toVersion.getLevel(i) != 0)
					return -1;
		} else if (getLevelsNumber() > toVersion.getLevelsNumber()) {
			for (int i = currentLevelNumber; i < getLevelsNumber(); i++)
				if (getLevel(i) != 0)
					return 1;
		}
		
		return 0;
	}
	
	/**
	 * Returns <code>true</code> if this version is between
	 * <code>minVersion</code> and <code>maxVersion</code>, both inclusive.
	 * 
	 * A <code>null</code> bound is not checked. If both bounds are
	 * <code>null</code> then <code>true</code> is returned.
	 */
	
	public boolean isBetween(MultiLevelVersion minVersion,MultiLevelVersion maxVersion) {
		
		// A null bound is open on that side. When minVersion is given, maxVersion may still be
		// null, which checks only the lower bound.
		if (minVersion == null && maxVersion == null)
			return true;
		else if (minVersion == null && compareTo(maxVersion) <= 0)
			return true;
		else if (minVersion == null)
			return false;
		else if (compareTo(minVersion) >= 0 && maxVersion == null)
			return true;
		else if (compareTo(minVersion) >= 0 && compareTo(maxVersion) <= 0)
			return true;
		else 
			return false;
	}
	
	/**
	 * Returns true if this version includes the passed in version.
	 * e.g., if this version is (08, 51) and the passed in version is
	 * (08, 51, 125, 2) then true will be returned.
	 */
	
	public boolean includes(MultiLevelVersion includedVersion) {
		
		int currentLevelNumber = 0;
		
		// Loop through the levels until the end of one of the levels.
		while (currentLevelNumber < getLevelsNumber() && currentLevelNumber < includedVersion.getLevelsNumber()) {
			
			// Every shared level must match exactly.
			if (getLevel(currentLevelNumber) != includedVersion.getLevel(currentLevelNumber))
				return false;
			
			currentLevelNumber++;
		}
		
		// If we are at the end of the included versions levels, but still
		//  have more levels in this version that aren't 0, then return false.
		if (getLevelsNumber() > includedVersion.getLevelsNumber()) {
			for (int i = currentLevelNumber; i < getLevelsNumber(); i++)
				if (getLevel(i) != 0)
					return false;
		}
		
		return true;
	}

	/**
	 * Returns true if this version includes the passed in version at the
	 * levels both versions specify.
	 * E.g., if the passed in version is (08, 51) and this version is
	 * (08, 51, 130, 7) then true will be returned.
	 */
	
	public boolean includesSpecifiedLevel(MultiLevelVersion includedVersion) {
		
		int currentLevelNumber = 0;
		
		// Loop through the levels until the end of one of the levels.
		while (currentLevelNumber < getLevelsNumber() && currentLevelNumber < includedVersion.getLevelsNumber()) {
			
			if (getLevel(currentLevelNumber) != includedVersion.getLevel(currentLevelNumber))
				return false;
			
			currentLevelNumber++;
		}
		
		return true;
	}
	
	public static void main(String[] args) {
		try {
			MultiLevelVersion shortVersion = new MultiLevelVersion("8.00.192");
			MultiLevelVersion longVersion = new MultiLevelVersion("8.00.192.0.0");
			System.out.println(longVersion.includes(shortVersion));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
