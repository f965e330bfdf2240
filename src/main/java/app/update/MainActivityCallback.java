/*
 * Routes a string message and its reply Consumer to one MainActivity handler, chosen by the kind
 * fixed at construction. Kinds 1 and 3 go to the activity itself. Kind 0, kind 2 and every other
 * kind go to a helper object on the activity, and the message is dropped if that helper is null.
 */
package app.update;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import land.deepseek.app.MainActivity;

public final class MainActivityCallback implements BiConsumer
{
    public final int                kind;
    public final MainActivity       activity;

    public MainActivityCallback(MainActivity activity,int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    public void accept(Object rawMessage,Object handle)
    {
        // Unchecked casts, so a non-String message or a non-Consumer handle throws
        // ClassCastException.
        String message = (String)rawMessage;
        Consumer callback = (Consumer)handle;

        switch(this.kind)
        {
            // The helper is read from the activity on each call, so a replaced or cleared helper
            // takes effect without rebuilding this callback.
            case 0:
                WebLoginBridge currentLogin = this.activity.loginBridge;
                if(currentLogin != null)
                {
                    currentLogin.handleRequest(message,callback);
                }
                return;

            case 1:
                this.activity.handleRequest(message,callback);
                return;

            case 2:
                DeviceTrustManager trustManager = this.activity.trustManager;
                if(trustManager != null)
                {
                    trustManager.handleRequest(message,callback);
                }
                return;

            case 3:
                this.activity.handleNotifyRequest(message,callback);
                return;

            // Any kind other than 0 to 3, negative values included, reaches the phone login
            // controller.
            default:
                PhoneLoginController loginController = this.activity.loginController;
                if(loginController != null)
                {
                    loginController.handleRequest(message,callback);
                }
        }
    }
}
