package au.alrevo;

import au.galdavo.EMTokenManager;
import au.lorronia.EMDataRequest;

import java.util.HashMap;

/**
 * Base of the app's screens: Firebase controllers check Google Play services and upload their
 * push token through EMTokenManager.
 */
public abstract class EMViewController extends EMViewControllerDefault
{
    @Override
    protected boolean CheckFirebaseStatus()
    {
        return EMTokenManager._RequestEnableFCM(this);
    }

    @Override
    protected void UploadToken(HashMap<String, Object> params, EMDataRequest.EMIRequestResultHandler listener)
    {
        EMTokenManager._UploadToken(getApplicationContext(), params, listener);
    }
}
