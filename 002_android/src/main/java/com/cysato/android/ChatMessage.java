package com.cysato.android;

import org.json.JSONObject;

public class ChatMessage {

	/**
	 * Stored as Integer so the field can be null when the queued state is unknown; compare with
	 * equals, not ==.
	 */
	public static final Integer QUEUED = Integer.valueOf(1);
	public static final Integer NOT_QUEUED = Integer.valueOf(0);

	/**
	 * The type of the message.
	 */
	public static final String TYPE_MESSAGE = "msg";
	public static final String TYPE_QUEUE = "queue";

	public static final String SUBTYPE_TEXT = "text";
	public static final String SUBTYPE_URL = "url";
	public static final String SUBTYPE_IMAGE = "image";
	public static final String SUBTYPE_AUDIO = "audio";

	public static final String CONTEXT_PENDING = "pending";
	public static final String CONTEXT_DELIVERED = "delivered";

	/**
	 * The unique identifier for this message.
	 */
	Long id = null;
	/**
	 * Holds CONTEXT_PENDING or CONTEXT_DELIVERED.
	 */
	String context;
	/**
	 * The recipient of this message.
	 */
	String to;
	/**
	 * The message subtype (text, url, image or audio).
	 */
	String subtype;
	/**
	 * The message type (TYPE_MESSAGE or TYPE_QUEUE).
	 */
	String type;
	/**
	 * The unique remote identifier for this message.
	 */
	String remoteId;
	/**
	 * The sender of this message.
	 */
	String sender;
	/**
	 * The originator of this message.
	 */
	String from;
	/**
	 * The body of this message.
	 */
	String body;
	/**
	 * The creation timestamp of this message.
	 */
	Long created;
	/**
	 * The last update timestamp of this message.
	 */
	Long updated;
	/**
	 * Nonstandard attributes on this message.
	 */
	JSONObject attributes;
	/**
	 * If this message was queued.
	 */
	Integer queued;
	/**
	 * Display marker for this message.
	 */
	Long displayed;

	/**
	 * @return the updated
	 */
	public Long getUpdated() {
		return updated;
	}


	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @return the delivery context of the message
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @return the message type
	 */
	public String getType() {
		return type;
	}


	/**
	 * @return the message subtype
	 */
	public String getSubtype() {
		return subtype;
	}


	/**
	 * @return the remote id
	 */
	public String getRemoteId() {
		return remoteId;
	}


	/**
	 * @return the sender name
	 */
	public String getSender() {
		return sender;
	}


	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}


	/**
	 * @return the message timestamp
	 */
	public Long getCreated() {
		return created;
	}
	
	/**
	 * Starts with an empty attribute object so callers can add attributes without a null check.
	 */
	public ChatMessage() {
		attributes = new JSONObject();
	}

	/**
	 * The given object is used as is, not copied, and may be null; setAttribute creates a fresh
	 * object in that case.
	 */
	ChatMessage(final JSONObject attrs) {
		this.attributes = attrs;
	}
	
	/**
	 * Both name and value must be non-null; a JSON failure on put is swallowed, so the attribute
	 * is silently not set.
	 */
	void setAttribute(final String name, final String val) {
		if(name == null)
			throw new NullPointerException("message attribute name can not be null");
		if(val == null)
			throw new NullPointerException("message attribute value can not be null");
		if(this.attributes == null)
			this.attributes = new JSONObject();
		try {
			this.attributes.put(name, val);
		} catch(Exception ex) {
			// ignore
		}
	}
	/**
	 * Only the name is checked, since a primitive long cannot be null.
	 */
	void setAttribute(final String name, final long val) {
		if(name == null)
			throw new NullPointerException("message attribute name can not be null");
		if(this.attributes == null)
			this.attributes = new JSONObject();
		try {
			this.attributes.put(name, val);
		} catch(Exception ex) {
			// ignore
		}
	}
}
