package app.update;

public final class UpdateTimeoutTask implements Runnable
{
    public final long                       requestId;
    public final boolean                    manual;
    public final UpdateManager      updater;

    public UpdateTimeoutTask(UpdateManager manager,long requestId,boolean flag)
    {
        this.updater=manager;
        this.requestId=requestId;
        this.manual=flag;
    }

    public void run()
    {
        updater.checking=false;
        // checking is always cleared. The toast appears only for a manual check whose requestId
        // still equals checkedAt, so results from older checks stay silent.
        if (requestId==updater.checkedAt&&manual)
        {
            updater.showToast("\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u66f4\u65b0\u4fe1\u606f\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }
}
