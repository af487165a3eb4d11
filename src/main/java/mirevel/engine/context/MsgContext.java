/*
 * Per-message state: a fixed message id plus a map of fields that several threads may share.
 */
package mirevel.engine.context;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 报文上下文
 */
public class MsgContext {

    private final String messageId;
    /**
     * Concurrent map; it rejects null keys and values, so set(key, null) throws.
     */
    private final Map<String, Object> fields = Maps.newConcurrentMap();

    public MsgContext(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void set(String key, Object value) {
        fields.put(key, value);
    }

    public Object get(String key) {
        return fields.get(key);
    }
}
