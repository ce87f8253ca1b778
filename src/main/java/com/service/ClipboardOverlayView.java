/*
 * Shows an overlay that looks up the clipboard text in the local Dictionary and shows its star
 * level and meaning. When no entry matches and a network is available, it falls back to a Google
 * translation. Its buttons speak the text or pass a word map to WordItemMenu for web search, notes
 * or classification. The owning service calls setClipString before show; show calls
 * refreshContent, which resets and reloads wordInfo. The TextToSpeech init callback records in the
 * shared WordSession whether Chinese speech is usable.
 */
package com.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvaren.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dict.AppUtils;
import app.dict.Translator;
import app.dict.WebSpeechTask;

import app.ui.WordItemMenu;

import app.dictionary.WordSession;
import app.dictionary.Dictionary;

public class ClipboardOverlayView extends BaseOverlayView implements TextToSpeech.OnInitListener {
	private TextView wordView;
	private TextView infoView;  

	private ImageView starView;

	private TextToSpeech tts = null;
	
	/**
	 * Sampled once at construction, so network changes afterwards do not switch speech between web
	 * and local TTS.
	 */
	private boolean webSpeakEnabled = false;
	
	private WordItemMenu actionHandler = null;

	/**
	 * Holds the matched dictionary entry for clipText, or a fallback map built on demand, and is
	 * cleared on every refreshContent.
	 */
	private Map<String, String> wordInfo = null;
	
	private String clipText = "";
	
	public ClipboardOverlayView( final Service context ) {
		super( context, R.layout.overlay, 1 );
		
		webSpeakEnabled = AppUtils.isNetworkAvailable( getService() );
		tts = new TextToSpeech( getService(), this );
		actionHandler = new WordItemMenu( getService(), this );
	}

	private void onCloseClicked( View v ) {
		hide();
	}
	
	private void onWordClicked( View v ) {
		hide();
	}

	private void onSpeakClicked( View v ) {
		speak( clipText );
	}

	private void onDictionaryClicked( View v ) {
		hide();
		
		if( wordInfo == null ) {
			wordInfo = new HashMap<>( 5 );
			wordInfo.put( "Ch", clipText ); //$NON-NLS-1$
			wordInfo.put( "En", getService().getString( R.string.no_explain ) ); //$NON-NLS-1$
			wordInfo.put( "USER", "1" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		actionHandler.openWebSearch( wordInfo );
	}

	private void onNoteClicked( View v ) {
		hide();
		
		if( wordInfo == null ) {
			wordInfo = new HashMap<>( 5 );
			wordInfo.put( "Ch", clipText ); //$NON-NLS-1$
			wordInfo.put( "En", getService().getString( R.string.no_explain ) ); //$NON-NLS-1$
			wordInfo.put( "USER", "1" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		actionHandler.openNotes( wordInfo );
	}

	private void onClassifyClicked( View v ) {
		hide();
		
		if( wordInfo == null ) {
			wordInfo = new HashMap<>( 5 );
			wordInfo.put( "Ch", clipText ); //$NON-NLS-1$
			wordInfo.put( "En", getService().getString( R.string.no_explain ) ); //$NON-NLS-1$
			wordInfo.put( "USER", "1" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		actionHandler.showClassifyDialog( wordInfo );
	}

	/**
	 * Runs when the asynchronous translation from refreshContent completes, possibly after the
	 * clipboard text has changed.
	 */
	private void onGoogleResult( final String strWord, final String strMeaning ) {
		// Ignore results for a word that is no longer shown
		if( clipText == null || !clipText.equals( strWord ) )
			return;

		// Keeps an existing map, such as one created by a button press, rather than overwriting it
		// with the translation.
		if( wordInfo == null ) {
			wordInfo = new HashMap<>( 5 );
			wordInfo.put( "Ch", strWord ); //$NON-NLS-1$
			wordInfo.put( "En", strMeaning ); //$NON-NLS-1$
			wordInfo.put( "USER", "1" ); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The first result clears the placeholder text and reveals the view. Later results are
		// appended after a blank line, so several results stack up.
		if( infoView.getVisibility() == View.GONE ) {
			infoView.setText( "" );
			infoView.setVisibility( View.VISIBLE );
		} else
			infoView.append( "\n\n" );
		
		infoView.append( fromHtml( "<font color=\"#797979\"><small>[Google]</small></font><br>" ) ); //$NON-NLS-1$
		infoView.append( strMeaning );
	}
	
	private void speak( final String text ) {
		// Strips tags, then turns commas, periods, tildes, hyphens and ellipses into spaces. For
		// example, "a-b…c." becomes "a b c ".
		String strSpeak = AppUtils.stripTags( text );
		if( strSpeak != null ) {
			strSpeak = strSpeak.replaceAll( "[,.~\\-\u2026]", " " ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		SharedPreferences prefs = AppUtils.getPreferences( getService() );	

		// Web speech is used when the network was up at construction and the UseWebSpeak
		// preference (default true) is on. Otherwise the local engine speaks only if onInit
		// reported Chinese as supported.
		if( webSpeakEnabled && prefs.getBoolean( "UseWebSpeak", true ) ) //$NON-NLS-1$
			(new WebSpeechTask(getService(), 3, strSpeak, false, null)).execute();
		else if( WordSession.getInstance().enabled && tts != null ) {
			tts.speak( strSpeak, TextToSpeech.QUEUE_FLUSH, null );
		}
	}
	
	@SuppressWarnings("deprecation")
	private Spanned fromHtml( final String str ) {
		Spanned s;
		// FROM_HTML_MODE_LEGACY keeps the same parsing as the older one-argument call, which is
		// used below API 24.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) 
			s = Html.fromHtml( str, Html.FROM_HTML_MODE_LEGACY );
		else
			s = Html.fromHtml( str );
		return s;
	}
	
	protected void hide() {
		setVisibility( View.GONE );
	}

	protected void show() {
		refreshContent();
		
		boolean hasNetwork = AppUtils.isNetworkAvailable( getService() );
		// The dictionary button needs a network because it opens a web search. Note and classify
		// only need the menu handler.
		findViewById( R.id.ivDictionary ).setVisibility( actionHandler != null && hasNetwork ? View.VISIBLE : View.GONE );
		findViewById( R.id.ivNote ).setVisibility( actionHandler != null ? View.VISIBLE : View.GONE );
		findViewById( R.id.ivAddClassify ).setVisibility( actionHandler != null ? View.VISIBLE : View.GONE );
		
		setVisibility( View.VISIBLE );
	}

	@Override
	public void release() {
		// Stops speech and frees the engine before the base release. Nulling tts makes a late
		// onInit skip setLanguage.
		if( tts != null ) {
    		tts.stop();
    		tts.shutdown();
    		tts = null;
    	}
		
		super.release();
	}
	
	String getClipString() {
		return clipText;
	}

	@Override
	public int getLayoutGravity() {
		return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
	}
	
	@Override
	protected void bindViews() {
		wordView = (TextView)findViewById( R.id.tvWord );
        infoView = (TextView)findViewById( R.id.tvInfo );

        starView = (ImageView)findViewById( R.id.ivStar );

		// Below Honeycomb no click listeners are attached, so the overlay's buttons do nothing
		// there.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
			findViewById( R.id.ivClose ).setOnClickListener( v -> onCloseClicked( v ));
			wordView.setOnClickListener( v -> onWordClicked( v ));
	        
			findViewById( R.id.ivSpeak ).setOnClickListener( v -> onSpeakClicked( v ));
			findViewById( R.id.ivDictionary ).setOnClickListener( v -> onDictionaryClicked( v ));
			findViewById( R.id.ivNote ).setOnClickListener( v -> onNoteClicked( v ));
			findViewById( R.id.ivAddClassify ).setOnClickListener( v -> onClassifyClicked( v ));
		}
	}

	@Override
	protected void onDismissRequested() {
		hide();
	}
	
	@Override
	public void onInit( int status ) {
		// The shared flag is false on init failure, on any exception, or when Chinese data is
		// missing or unsupported.
		if( status == TextToSpeech.SUCCESS && tts != null )
			try {
				int result = tts.setLanguage( Locale.CHINA );
				WordSession.getInstance().enabled = result != TextToSpeech.LANG_MISSING_DATA && 
										  result != TextToSpeech.LANG_NOT_SUPPORTED;
			} catch( Exception e ) {
				WordSession.getInstance().enabled = false;
			}
		else
			WordSession.getInstance().enabled = false;
	}

	@Override
	protected void refreshContent() {
		if( clipText == null )
    		return;
		
		Dictionary dict = Dictionary.getInstance();
		dict.setContext( getService() );
		
		wordView.setText( clipText );
		
		wordInfo = null;
		// Linear scan for the first entry whose "Ch" value equals clipText exactly. If getEntries
		// returns null, the method returns early and leaves the star and info views as they were.
		List<Map<String, String>> words = dict.getEntries();
		if( words != null )
			for( Map<String, String> item : words ) {
				String str = item.get( "Ch" ); //$NON-NLS-1$
				if( str != null && str.length() > 0 && str.equals( clipText ) ) {
					wordInfo = item;
					break;
				}
			}
		else
			return;
   
		if( wordInfo != null ) {
			if( wordInfo.containsKey( "Mk" ) ) {
				// Reads the first character of "Mk" as a digit. For example, "3" gives 51 − 48 = 3
				// as the star level.
				int level = (int)(wordInfo.get( "Mk" ).charAt( 0 )) - (int)'0'; //$NON-NLS-1$
				AppUtils.setStarImage( starView, level, true );
				starView.setVisibility( View.VISIBLE );
			} else
				starView.setVisibility( View.GONE );
			
			String text = WordSession.getInstance().getWordMeaning( wordInfo );
			// Non-empty meanings are rendered as HTML. Null or empty text goes through
			// htmlToPlainText instead.
			infoView.setText( (text != null && text.length() > 0) ? fromHtml( text ) : AppUtils.htmlToPlainText( text ) );
			infoView.setVisibility( View.VISIBLE );
		} else {
			starView.setVisibility( View.GONE );
			infoView.setText( R.string.no_data );
			// The info view stays hidden until onGoogleResult shows it, so no "no data" text
			// appears while the translation is pending.
			infoView.setVisibility( View.GONE );
			
			if( AppUtils.isNetworkAvailable( getService() ) )
			    Translator.translate( Translator.Engine.eGoogle, clipText, (word, meaning)->onGoogleResult( word, meaning ) );
		}
	}
	
	void setClipString( final String str ) {
		clipText = str;
	}
}
