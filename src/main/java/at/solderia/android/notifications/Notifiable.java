package at.solderia.android.notifications;

import android.app.Notification;

public interface Notifiable {

    /**
     * The type id of this notification.
     * Used together with id() to identify the displayed notification.
     * @return An int identifying your notification type
     */
    public int type();

    /**
     * The time this notification should be displayed after the call of enqueue().
     * @return The time in seconds.
     */
    public int delay();

    /**
     * Checked right after refresh(). Returning false skips this display but can still lead to a
     * repeat.
     */
    public boolean should_be_executed();

    /**
     * Called just before should_be_executed(). The implementor should (re)load the underlying data to decide whether the notification should be executed.
     */
    public void refresh();

    /**
     * Checked after the display decision. Returning true schedules the next run with a fresh
     * delay().
     */
    public boolean should_be_executed_again();

    /**
     * Must not be null. Its string form names the shown notification, and the object is the
     * handler token that stop() removes.
     */
    Object id();

    /**
     * The notification to display.
     * @return
     */
    public Notification notification();

}
