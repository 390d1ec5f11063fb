/*
 * Builds the HTTP request for the getchannels API, parses the XML reply into three channel lists
 * by element kind, and lets callers list channel names or look up a channel's video value by name.
 * Through the inherited HttpXmlLoader hooks, createRequest supplies the GET request, and
 * readAndCreateData decodes a response stream and passes the text to parse. Finish and error
 * events go to an optional EventListener. No local copy is read or written.
 */
package com.dalnonix.nicojplayer;

import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParser;

public class NicoChannelLoader extends HttpXmlLoader implements XmlLoaderInterface {
	
	/**
	 * Filled by parse, which appends to these lists and never clears them.
	 */
	private List<NicoJChannel> mTvChannelList = new ArrayList<NicoJChannel>();
	private List<NicoJChannel> mBsChannelList = new ArrayList<NicoJChannel>();
	private List<NicoJChannel> mRadioChannelList = new ArrayList<NicoJChannel>();
 
	/**
	 * One parsed entry: the raw text of its name and video elements, either of which stays null if
	 * its element never closes inside the entry.
	 */
	public static class NicoJChannel{
		private String mName; 
		private String mVideo;
		
		public void setVideo( String video){
			mVideo = video;
		}
		
		public String getVideo(){
			return mVideo;
		}

		public void setName( String name){
			mName = name;
		}

		public String getName(){
			return mName;
		}
		
	}
	
	/**
	 * Names come in the order TV, BS, radio, with duplicates kept.
	 */
	public List<String> getChannelNames(){
		List<String> names = new ArrayList<String>();
		
		for( NicoJChannel nj : mTvChannelList){
			names.add(nj.getName());
		}

		for( NicoJChannel nj : mBsChannelList){
			names.add(nj.getName());
		}

		for( NicoJChannel nj : mRadioChannelList){
			names.add(nj.getName());
		}

		return names;
	}
	
	/**
	 * Returns the video of the first entry with this name, searching in the same order as
	 * getChannelNames, or null if none matches; name must not be null.
	 */
	public String getChannelVideo( String name){
		
		for( NicoJChannel nj : mTvChannelList){
			if ( name.equals(nj.getName())){
				return nj.getVideo();
			}
		}

		for( NicoJChannel nj : mBsChannelList){
			if ( name.equals(nj.getName())){
				return nj.getVideo();
			}
		}
		
		for( NicoJChannel nj : mRadioChannelList){
			if ( name.equals(nj.getName())){
				return nj.getVideo();
			}
		}
				
		return null;
	}

	/**
	 * Any exception returns false, but entries already appended stay in the lists.
	 */
	private boolean parse( String xmlString){
		 
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(new StringReader(xmlString));

			// The entry being read is non-null only inside a channel, bs_channel or radio_channel
			// element. A name or video end tag outside one is ignored. A new start tag discards an
			// unfinished entry.
			NicoJChannel channel = null;

			String tagName;
			// Holds the text of the latest TEXT event, which the next name or video end tag
			// stores.
			String text = null;
			int eventType = xmlPullParser.getEventType();
            // The loop ends at the end of the document or as soon as the inherited mIsFinish flag
            // is set; an early stop still returns true with whatever was read.
            while ( !mIsFinish && eventType != XmlPullParser.END_DOCUMENT ) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:

                	tagName = xmlPullParser.getName();

                	if ( "channels".equals(tagName) ){
	                	if ( "ok".equals(xmlPullParser.getAttributeValue(null, "status")) ){
	                		
	                	}else{
	                		
	                	}
                		
                	}else if ( "channel".equals(tagName) ) {
                		// All three element kinds start the same empty entry; only the matching
                		// end tag decides which list receives it.
                		channel = new NicoJChannel();
                	}else if ( "bs_channel".equals(tagName) ) {
                		channel = new NicoJChannel();
                	}else if ( "radio_channel".equals(tagName) ) {
                		channel = new NicoJChannel();
                	}

                    break;

                case XmlPullParser.END_TAG:
                	if ( channel != null ){
                		tagName = xmlPullParser.getName();
                		if ( "name".equals(tagName ) ){
                			channel.setName(text);
                		}else if ( "video".equals(tagName) ){
                			channel.setVideo(text);
                		}else if ( "channel".equals(tagName) ){
                			// For example, a bs_channel element holding name X and video Y adds an
                			// entry with those values to mBsChannelList when its end tag closes
                			// it.
                			mTvChannelList.add(channel);
                			channel = null;
                		}else if ( "bs_channel".equals(tagName) ){
                			mBsChannelList.add(channel);
                			channel = null;
                		}else if ( "radio_channel".equals(tagName) ){
                			mRadioChannelList.add(channel);
                			channel = null;
                		}
                	}

                    break;

                case XmlPullParser.TEXT:
                	text = xmlPullParser.getText();
                    
                    break;
                
                }
                eventType = xmlPullParser.next();

            }

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	protected HttpUriRequest createRequest() {
        HttpUriRequest req = new HttpGet("http://jk.nicovideo.jp/api/v2_app/getchannels");
        // The request sends a browser User-Agent and asks to keep the connection alive.
        req.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36");
        req.addHeader("Connection", "keep-alive");

        return req;
	}

	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		// There is no local copy to read.
		return null;
	}

	@Override
	protected void writeLocalXml(String filePath, String xmlString) {
	}

	@Override
	protected String getXmlParseErrorString() {
		return "Nico Channel parse failed";
	}

	@Override
	protected boolean createDataFromXml(String xml) {
		return parse( xml );
	}
	
	private EventListener mEventListener;
	
	public interface EventListener{
		void onFinished( NicoChannelLoader channelLoader);
		void onOccurredError( NicoChannelLoader channelLoader, String message );
	}
	


	/**
	 * With no listener set, the finish and error events are dropped.
	 */
	public void setEventListener( EventListener eventListener ){
		mEventListener = eventListener;
	}
	
	@Override
	protected void dispatchOnFinished() {
		if ( mEventListener != null ){
			mEventListener.onFinished( this );
		}
	}

	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if ( mEventListener != null ){
			mEventListener.onOccurredError( this, errorMessage );
		}
		
	}

	@Override
	protected boolean readAndCreateData(InputStream in) throws IOException {
        // Decodes the whole stream into a string with the inherited readEntityAndDecode, then
        // parses it.
        String encXml = readEntityAndDecode(in);
        return createDataFromXml(encXml);
	}

	@Override
	public void setCookie(CookieStore cookie) {
		// Cookies are held by the inherited cookie store.
		setCookieStore(cookie);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}


}
