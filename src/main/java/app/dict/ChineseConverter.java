/*
 * Converts Chinese text using a phrase table loaded from an asset properties file, scanning
 * greedily for multi-character keys. The constructor loads the table and collects the proper
 * prefixes of multi-character keys. convertText extends a pending buffer while it is still such a
 * prefix, then emits the table value or hands the buffer to convertPending, which falls back to
 * lookup character by character. Each static convert call builds a new converter, so the asset is
 * read again on every call.
 */
package app.dict;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Converts between traditional and simplified Chinese using phrase tables from the assets.
 */
public class ChineseConverter {
	private static final String[] CONFIG_FILES = new String[] {
            "zh2Hant.properties",
            "zh2Hans.properties"
    };
	/**
	 * Maps source phrases to their converted form; it stays empty if the asset cannot be read.
	 */
	private Properties table=new Properties();
	private Set prefixes=new HashSet();
	
	/**
	 * Load errors are swallowed, so a missing asset gives a converter that changes only symbols
	 * and whitespace.
	 */
	private ChineseConverter(Context c,String srcFile){
		InputStream src=null;
		try{
			src=c.getResources().getAssets().open(srcFile);
			if(src!=null){
				BufferedReader in=new BufferedReader(new InputStreamReader(src));
				table.load(in);
				in.close();
			}
		}catch(Exception e){
		}
		buildPrefixes();
	}

	/**
	 * Level 0 uses zh2Hans and level 1 uses zh2Hant; any other level returns the text unchanged.
	 */
	public static String convert(Context c,String src){
        int convertIndex=0;
		switch(AppUtils.getCurrentLevel()){
			case 0:
				convertIndex= 1;
				break;
			case 1:
				break;
			default:
				return src;
		}
		return convertWith(c,src,convertIndex);

    }

	public static String convertWith(Context c,String src,int configIndex){
		return new ChineseConverter(c, CONFIG_FILES[configIndex]).convertText(src);
	}
	/**
	 * Emits the whole buffer if it is a key. Otherwise it converts the first character alone,
	 * drops it and retries with the rest. So "abc" with only "bc" in the table gives lookup("a")
	 * followed by the value of "bc".
	 */
	private void convertPending(StringBuilder text,StringBuilder pending){
		while(pending.length()>0){
			if(table.containsKey(pending.toString())){
				text.append(table.get(pending.toString()));
				pending.setLength(0);
			}
			else{
				text.append(lookup(String.valueOf(pending.charAt(0))));
				pending.delete(0,1);
			}
		}
	}

	// collects every proper prefix of the multi-character keys
	private void buildPrefixes(){
		for(Object k:table.keySet()){
			String key=(String)k;
			if(key.length()>1){
				for(int i=0;i<key.length()-1;i++){
					String prefix=key.substring(0,i+1);
					if(!prefixes.contains(prefix)) 
						prefixes.add(prefix);
				}
			}
		}	
	}


    public static ChineseConverter create(Context c,int configIndex ){
        return new ChineseConverter(c,CONFIG_FILES[configIndex]);
    }
	/**
	 * Converts the text, turning full-width symbols into half-width ones and
	 * dropping spaces and line breaks.
	 */
	public String convertText(String src){
		StringBuilder text=new StringBuilder();
		StringBuilder pending=new StringBuilder();
		for(int i=0;i<src.length();i++){
			int symbol=0;
			char c=src.charAt(i);
			// Full-width forms 65281..65374 map to ASCII 33..126 by subtracting 65248; for
			// example, 65297 becomes 49, the digit '1'. The ideographic space, the ASCII space and
			// '\n' are dropped.
			if(c>=65281&&c<=65374)
				symbol=c-65248;
			else if(c==12288||c==32||c=='\n')
				continue;
			pending.append((symbol!=0)?(char)(symbol):c);
			// While pending could still grow into a longer key, nothing is emitted yet.
			if(!prefixes.contains(pending.toString())){
				if(table.containsKey(pending.toString())){
					text.append(table.get(pending.toString()));
					pending.setLength(0);
				}else{
					// The last character may begin a new key, so it stays in pending. With "ab" as
					// the only key and input "ac", "a" is converted alone and "c" waits.
					CharSequence orig=pending.subSequence(0,pending.length()-1);
					pending.delete(0,pending.length()-1);
					convertPending(text,new StringBuilder(orig));
				}
			}
		}
		convertPending(text,pending);
		return text.toString();
	}

	/**
	 * Gets the dictionary mapping of the key, or the key itself if there is none.
	 */
	String lookup(String key){
		if(table.containsKey(key))
			return(String)table.get(key);
		else
			return key;
	}
}
