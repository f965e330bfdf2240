/*
 * Ends an update check after a failure, and shows a toast for a manual check whose request id
 * still equals the manager's checkedAt.
 */
package app.update;

public final class UpdateCheckFailedTask implements Runnable
{
    public final long                       requestId;
    public final boolean                    manual;
    public final UpdateManager      updater;

    public UpdateCheckFailedTask(UpdateManager manager,long requestId,boolean manual)
    {
        this.updater=manager;
        this.requestId=requestId;
        this.manual=manual;
    }

    public void run()
    {
        updater.checking=false;
        // Checking is always cleared, but an outdated or automatic check shows nothing.
        if (requestId==updater.checkedAt&&manual)
        {
            updater.showToast("\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u66f4\u65b0\u4fe1\u606f\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }
}
