package com.cysato.android;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Uploads the file behind a chat message with PUT and, on success, delivers it as a picture or
 * audio message.
 */
class CysatoRemoteConnection$3 implements Runnable
{
	final ChatMessage source;
	final String url;
	final HashMap headers;
	final CysatoRemoteConnection connection;

	CysatoRemoteConnection$3(CysatoRemoteConnection connection, ChatMessage message, String url, HashMap headers)
	{
		this.connection = connection;
		this.source = message;
		this.url = url;
		this.headers = headers;
	}

	public void run()
	{
		// Nothing is uploaded once the connection reports it is closed.
		if( !CysatoRemoteConnection.access$400(this.connection).isOpen() )
		{
			return;
		}
		try
		{
			File saved = null;
			// A "file" path takes priority over a "uri"; a message with neither returns without
			// uploading.
			if(this.source.attributes.has("file"))
			{
				saved = new File(source.attributes.getString("file"));	
			}
			else if(this.source.attributes.has("uri"))
			{
				saved = CysatoRemoteConnection.access$500(connection, Uri.parse(source.attributes.getString("uri")));
			}
            if(saved == null)
                return;

			// The stream is wrapped with the file length so upload progress can be counted against
			// the total size.
			CysatoRemoteConnection.CountingInputStream cis = connection.new CountingInputStream(new FileInputStream(saved), saved.length());
			// The listener is told before the upload starts so it can watch the counting stream.
			if(CysatoRemoteConnection.access$600(this.connection) != null)
				CysatoRemoteConnection.access$600(this.connection).onUploadStart(this.source.remoteId, cis);
			if(CysatoRemoteConnection.access$700(connection).executePut2(url, headers, cis, saved.length()))
			{
				// Subtypes other than image or audio are uploaded but never delivered.
				if("image".equals(source.subtype)) 
					connection.deliverPictureMessage(source, url, saved);
				else if("audio".equals(source.subtype))
					connection.deliverAudioMessage(source, url, saved);
			}
		}
		catch(IOException ioe)
		{
			Log.v("CysatoRemoteConnection", (new StringBuilder()).append("Exception uploading file [").append(ioe.getMessage()).append("]").toString(), ioe);
		}
		catch(JSONException ioe)
		{
			// A JSONException comes from reading the message attributes, not from copying a file,
			// despite the log text.
			Log.v("CysatoRemoteConnection", (new StringBuilder()).append("Exception copying file [").append(ioe.getMessage()).append("]").toString(), ioe);
		}
	}
}
