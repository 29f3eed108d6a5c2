/*
 * Filled by ForumService.getConversations; data is set only when success is true.
 */
package app.base.api.result;

/** A server answer: success, its data, or the server's message. */
public class ApiResult<T> {
    public boolean success;
    public T data;
    public String message;
}
