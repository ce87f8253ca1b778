/*
 * Holds one web dictionary's settings; getSource prefers a non-empty default source and otherwise
 * falls back to the user source.
 */
package com.dorrorio;

class DictionaryEntry {
	String word;
	String explanation;
	private String userSrc;
	private String defaultSrc;
	char shortcut;
	int shift;
	boolean enabled;
	DictionaryEntry(String name){
		word = name;
		explanation = null;
		userSrc = null;
		defaultSrc = null;
		shortcut = 'Z';
		shift = 0;
		enabled = true;
	}
	String getSource()
	{
		if(defaultSrc != null && defaultSrc.length() > 0)
			return defaultSrc;
		return userSrc;
	}
	String getDefaultSource()
	{
		return defaultSrc;
	}
	void setUserSrc(String src)
	{
		userSrc = src;
	}
	/**
	 * A source equal to the user source is stored as null, leaving getSource to fall back to the
	 * user source.
	 */
	void setDefaultSource(String src)
	{
		if(userSrc != null && userSrc.equals(src))
			src = null;
		defaultSrc = src;
	}
}
