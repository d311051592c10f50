/*
 * Plain data holder for one notification, with every field a public string set directly by
 * callers.
 */
package prirario.main.model;

public class Notification_list {
    //model module for notification
    public String created_at;
    public String from_id;
    public String user_id;
    public String notification_id;
    public String notification_text;
    public String is_read;
    public String type;
    public String name;
}
