package com.cysato.android;

import org.json.JSONObject;

/**
 * A ChatMessage represents the unit of textual communication in a Cysato
 *  Chat-Only channel.
 * 
 */
public class ChatMessage {

  /**
   * Starts with an empty attribute object so setAttribute can add to it without creating one
   * first.
   */
  public ChatMessage() {
    this.attributes = new JSONObject();
  }

  /**
   * Keeps the given object itself, so later setAttribute calls also change the caller's object. A
   * null argument is allowed; setAttribute creates a fresh object then.
   */
  ChatMessage(JSONObject attrs) {
    this.attributes = attrs;
  }

  /**
   * Return the unique row identifier for this message.
   */
  public Long id = null;
  
  /**
   * Return the user identifier who sent this message.
   */
  public String from = null;
  
  /**
   * Return the channel identifier where the messagee was sent.
   */
  public String to = null;
  
  /**
   * Return the remote server identifier for this message.
   */
  public String remoteId = null;
  
  /**
   * Return the local session identifier for this message. 
   */
  public String sender = null;
  
  /**
   * If this message is a queue status,then this is a representation 
   *  of the status.
   */
  public String body = null;
  
  /**
   * Return the type of message. Valid values are TYPE_QUEUE and TYPE_MESSAGE.
   */
  public String type = null;
  
  /**
   * Return the subtype of message (for TYPE_MESSAGE). Valid values are SUBTYPE_TEXT, 
   *  SUBTYPE_URL, SUBTYPE_IMAGE, and  SUBTYPE_AUDIO.
   */
  public String subtype = null;
  
  /**
   * The JSON attributes for this message (if any).
   */
  public JSONObject attributes = null;
  
  /**
   * Types of messages.
   */
  public final static String TYPE_MESSAGE = "msg", TYPE_QUEUE = "queue";
  
  /**
   * Subtypes of messages.
   */
  public final static String SUBTYPE_TEXT = "text", SUBTYPE_URL = "url", SUBTYPE_IMAGE = "image", SUBTYPE_AUDIO = "audio";
  
  /**
   * The message context (if one exists).
   */
  public String context = null;
  
  /**
   * The flag indicating if this message has been queued as an outgoing message.
   */
  public Integer queued = null;
  
  /**
   * If the message is queued, check the context of the queued message.
   */
  public final static String CONTEXT_PENDING = "pending", CONTEXT_DELIVERED = "delivered";
  
  /**
   * The flag for a message being queued (outgoing).
   */
  public final static Integer QUEUED = 1, NOT_QUEUED = 0;
  

  /**
   * When this message was created.
   */
  public Long created = null;
  
  /**
   * When this message updated.
   */
  public Long updated = null;

  /**
   * When this message was displayed/spoken.
   */
  public Long displayed = null;
  
  
  /**
   * Set an attribute on this message.
   * 
   * @throws NullPointerException if the name or value is null.
   */
  public void setAttribute(String name, String value) {
    // Both checks run before the attributes are touched, so a rejected call leaves the message
    // unchanged.
    if(name == null) throw new NullPointerException("message attribute name can not be null");
    if(value == null) throw new NullPointerException("message attribute value can not be null");
    // The field is public and can also be null from the JSONObject constructor, so it is created
    // on first use.
    if(this.attributes == null) this.attributes = new JSONObject();
    
    // An existing key is overwritten, and any exception from put is dropped silently.
    try { this.attributes.put(name, value); } catch(Exception e) {}
  }
  
  /**
   * Set an attribute on this message.
   * 
   * @throws NullPointerException if the name is null.
   */
  public void setAttribute(String name, long value) {
    // No value check is needed because a primitive long can never be null.
    if(name == null) throw new NullPointerException("message attribute name can not be null");
    if(this.attributes == null) this.attributes = new JSONObject();
    
    try { this.attributes.put(name, value); } catch(Exception e) {}
  }
  
}
