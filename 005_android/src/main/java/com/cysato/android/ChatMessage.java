package com.cysato.android;

import org.json.JSONObject;

/**
 * Plain holder for one chat message; DbAdapter reads and writes its package-private fields
 * directly, so a field added here also needs a column and handling in saveMessage and loadMessage.
 */
public class ChatMessage {
    // message queued state.
    public final static Integer QUEUED = Integer.valueOf(1);
    public final static Integer NOT_QUEUED = Integer.valueOf(0);
    // message types.
    public final static String TYPE_MESSAGE = "msg";
    public final static String TYPE_QUEUE = "queue";
    // message subtypes.
    public final static String SUBTYPE_TEXT = "text";
    public final static String SUBTYPE_URL = "url";
    public final static String SUBTYPE_IMAGE = "image";
    public final static String SUBTYPE_AUDIO = "audio";
    public final static String SUBTYPE_JSON = "json";
    public final static String SUBTYPE_BINARY = "binary";
    // message contexts
    public final static String CONTEXT_PENDING = "pending";
    public final static String CONTEXT_DELIVERED = "delivered";

    /**
     * Null means not yet stored; saveMessage inserts while this is null and assigns the new row
     * id, and updates that row otherwise.
     */
    Long id = null;
    Long updated;
    String context;
    String type;
    String subtype;
    String remoteId;
    String sender;
    String from;
    String body;
    Long created;
    String app;
    String session;
    JSONObject attributes;
    Integer queued;
    String to;
    Long displayed;
    String callbackId;
    // The user the message is stored for; DbAdapter's flushUserMessages and the like delete by it.
    String user;

    public Long getUpdated() {
        return updated;
    }

    public Long getId() {
        return id;
    }

    public String getContext() {
        return context;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getSender() {
        return sender;
    }

    public String getFrom() {
        return from;
    }

    public String getBody() {
        return body;
    }

    public Long getCreated() {
        return created;
    }

    public String getApp() {
        return app;
    }

    public String getSession() {
        return session;
    }

    public ChatMessage(String app) {
        // The session defaults to an empty string rather than null, matching what saveMessage
        // writes for a null session.
        this(app, "");
    }

    public ChatMessage(String app, String session) {
        this(app, session, new JSONObject());
    }

    /**
     * The attribute object is kept as given, not copied; a null here is tolerated because
     * setAttribute and saveMessage both handle a missing object.
     */
    ChatMessage(String app, String session, JSONObject atts) {
        this.app = app;
        this.session = session;
        this.attributes = atts;
        this.callbackId = null;
    }

    /**
     * Sets the string value of an attribute for this ChatMessage. An
     * attribute is an extra key/value pair stored with the message.
     *
     * @param name  the name of the attribute to set. Can not be null.
     * @param value the value of the attribute. Can not be null.
     * @throws NullPointerException when name or value is null
     */
    void setAttribute(String name, String value) {
        if (name == null) {
            throw new NullPointerException("message attribute name can not be null");
        } else if (value == null) {
            throw new NullPointerException("message attribute value can not be null");
        }
        // Attributes may be null after loading a row whose stored text did not parse as a JSON
        // object, so this recreates it on demand.
        if (attributes == null) attributes = new JSONObject();
        // Failures from put are swallowed, so a rejected attribute is silently dropped and the
        // message keeps its previous attributes.
        try {
            attributes.put(name, value);
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Sets the long value of an attribute for this ChatMessage. An
     * attribute is an extra key/value pair stored with the message.
     *
     * @param name  the name of the attribute to set. Can not be null.
     * @param value the value of the attribute
     * @throws NullPointerException when name is null
     */
    void setAttribute(String name, long value) {
        if (name == null) {
            throw new NullPointerException("message attribute name can not be null");
        }
        // The same lazy creation as the string form, for messages whose attributes were never set
        // or failed to load.
        if (attributes == null) attributes = new JSONObject();
        try {
            attributes.put(name, value);
        } catch (Exception ex) {
            // ignored
        }
    }
}
